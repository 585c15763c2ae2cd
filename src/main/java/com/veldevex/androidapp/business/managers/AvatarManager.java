/*
 * Supplies avatar bitmaps per user id, serving them from an in-memory map, then from a JPEG file
 * under the application's file root, and otherwise starting a download for that user.
 * getAvatarBitmap returns null while a download is pending. When the response body has been
 * written to the file and decoded, handleDownloadAvatarSuccess fills the cache and posts an
 * AvatarReadyEvent so callers can ask again. The jobs map tracks one pending download per user,
 * with changes made under jobsLock, and a job older than thirty seconds is dropped so a new one
 * can start. uploadAvatar copies a picked file into the same per-user file before sending it.
 */
package com.veldevex.androidapp.business.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.veldevex.androidapp.R;
import com.veldevex.androidapp.business.dtos.RestResponseDto;
import com.veldevex.androidapp.business.events.AvatarReadyEvent;
import com.veldevex.androidapp.business.orm.daos.DBFriend;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.util.basic.FileUtils;
import com.veldevex.androidapp.util.https.RunnableCallback;
import com.veldevex.androidapp.util.https.RunnableCallbackHandler;
import com.veldevex.androidapp.util.os.SessionManager;

import de.akquinet.android.androlog.Log;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedFile;

public class AvatarManager {

    private static AvatarManager self;
    private final Context context;
    private Bitmap blankAvatarBitmap;
    /**
     * Decoded, orientation-corrected bitmaps by user id; filled only by loadAvatarFromFile and
     * consulted before any file or network access.
     */
    private Map<Integer, Bitmap> avatarCache = new HashMap<Integer, Bitmap>();
    /**
     * At most one pending download per user id; an entry is removed on a successful response or
     * once it is older than thirty seconds.
     */
    private Map<Integer, DownloadJob> jobs = new HashMap<Integer, DownloadJob>();
    /**
     * Holds the handler of the current upload until its callback sets it back to null on success
     * or failure.
     */
    private RunnableCallbackHandler<RestResponseDto> uploadAvatarCallbackHandler = null;
    private Object jobsLock = new Object();

    /*
    Singleton Accessor
 */
    public static AvatarManager getInstance() {
        if (self == null) {
            self = new AvatarManager(VeldevexApplication.getContext());
        }
        return self;
    }

    public AvatarManager(Context context) {
        this.context = context;
    }

    public Bitmap getBlankAvatarBitmap() {
        // Decoded once from the blank_avatar drawable and then shared by every user without an
        // avatar.
        if (blankAvatarBitmap == null){
            blankAvatarBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.blank_avatar);
        }
        return blankAvatarBitmap;
    }

    public void removeBlankFiles() {
        List<DBFriend> friends = FriendManager.getInstance().getFriends();
        for (DBFriend friend : friends) {
            // Any file left for a friend without an avatar id is deleted, so a later lookup that
            // misses the cache falls through to the blank bitmap instead of that file.
            if (friend.getAvatarId() == null) {
                File file = new File(VeldevexApplication.getContext().getFileRoot() + getAvatarFilename(friend.getId()));
                file.delete();
            }
        }
    }

    public Bitmap getAvatarBitmap(Integer userId) {
        return getAvatarBitmap(userId, true, false);
    }

    /**
     * Returns a bitmap at once, or null when a download has just been started or is already
     * pending. With forceDownload the cache, file and friend checks are skipped and control goes
     * straight to the job logic. Example: user 7 is not cached, has no file, has an avatar id and
     * no job, so a job is created and null returned; a second call within thirty seconds finds the
     * job and also returns null.
     */
    public Bitmap getAvatarBitmap(Integer userId, Boolean downloadIfRequired, Boolean forceDownload) {
        String TAG = "getAvatarBitmap UserID: " + userId.toString() + " :: ";
        if (!forceDownload) {
            // First check cache
            if (avatarCache.containsKey(userId)) {
                Log.i(TAG, "Avatar for user: " + userId.toString() + " returned from cache:");
                return avatarCache.get(userId);
            }

            if (loadAvatarFromFile(userId)) {
                return avatarCache.get(userId);
            }

            // Unknown users and users without an avatar id never trigger a download; they get the
            // shared blank bitmap.
            DBFriend dbFriend = FriendManager.getInstance().getFriend(userId);
            if (dbFriend == null || dbFriend.getAvatarId() == null) {
                return getBlankAvatarBitmap();
            }
        }
        Log.i(TAG, "File not found: ");
        if (jobs.containsKey(userId)) {
            // A job started more than 30,000 ms ago counts as stalled; its handler reference is
            // dropped and the entry removed so the block below starts a fresh one.
            if (jobs.get(userId).getStartTimestamp() + (30 * 1000) < System.currentTimeMillis()) {
                synchronized (jobsLock) {
                    jobs.get(userId).setRunnableCallbackHandler(null);
                    jobs.remove(userId);
                }
            }
        }

        // This means it needs to be downloaded.
        if (!jobs.containsKey(userId)) {
            synchronized (jobsLock) {
                Log.i(TAG, "Downloading Avatar: " + userId.toString());
                // start builds the handler from the callback set here, so setRunnableCallback has
                // to come first.
                DownloadJob job = new DownloadJob();
                job.setUserId(userId);
                job.setRunnableCallback(new DownloadAvatarCallback(userId));
                job.setStartTimestamp(System.currentTimeMillis());
                jobs.put(userId, job);
                job.start();
            }
        }
        return null;
    }

    private void handleDownloadAvatarSuccess(Response response, Integer userId) {
        String fileName = getAvatarFilename(userId);
        try {
            // The body is cast to TypedByteArray; any other body type throws and is handled by the
            // catch below.
            TypedByteArray byteArray = (TypedByteArray) response.getBody();
            FileOutputStream fos = new FileOutputStream(VeldevexApplication.getContext().getFileRoot() + fileName);
            try {
                fos.write(byteArray.getBytes());
            } finally {
                fos.close();
            }

            // AvatarReadyEvent is posted only when the written file decoded into a bitmap.
            if (loadAvatarFromFile(userId)) {
                EventBus.getDefault().post(new AvatarReadyEvent(userId, false));
            }
        } catch (Exception e) {
            // On any failure the cached entry is dropped, so the next lookup re-reads the file or
            // downloads again.
            if (avatarCache.containsKey(userId)) {
                avatarCache.remove(userId);
            }
        }
        // The job is removed whether or not the write succeeded, which lets the next
        // getAvatarBitmap call start another download.
        synchronized (jobsLock) {
            if (jobs.containsKey(userId)) {
                DownloadJob job = jobs.get(userId);
                if (job != null) {
                    job.setRunnableCallbackHandler(null);
                    job.setRunnableCallback(null);
                    jobs.remove(userId);
                }
            }
        }
    }

    /**
     * Decodes the user's avatar file, rotates it upright from its EXIF orientation and caches the
     * result. Returns false, leaving the cache untouched, when the file is missing or cannot be
     * decoded.
     */
    private boolean loadAvatarFromFile(Integer userId) {
        boolean loaded = false;
        File file = new File(VeldevexApplication.getContext().getFileRoot() + getAvatarFilename(userId));
        if (file.exists()) {
            Bitmap fileBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (fileBitmap != null) {
                Bitmap rotatedBitmap = null;
                try {
                    ExifInterface exif = new ExifInterface(file.getPath());
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                    int rotate = 0;
                    // Only the three plain rotations are handled; mirrored or other orientations
                    // leave rotate at 0, giving an unrotated copy.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotate = 270;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotate = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotate = 90;
                            break;
                    }
                    Matrix mat = new Matrix();
                    mat.postRotate(rotate);
                    rotatedBitmap = Bitmap.createBitmap(fileBitmap, 0, 0, fileBitmap.getWidth(), fileBitmap.getHeight(), mat, true);
                } catch (IOException e) {
                    // If the EXIF data cannot be read, the decoded bitmap is cached without
                    // rotation.
                    if (rotatedBitmap == null) {
                        rotatedBitmap = fileBitmap;
                    }
                }
                avatarCache.put(userId, rotatedBitmap);
                loaded = true;
            }
        }
        return loaded;
    }

    /**
     * Copies the picked file into this user's avatar file and reloads it so the new picture is
     * shown locally right away. A copy or load failure is only logged, and the upload handler is
     * still created.
     */
    public void uploadAvatar(File avatarFile) {
        int userId = SessionManager.getInstance().getUserId();
        VeldevexApplication ctx = VeldevexApplication.getContext();

        if (avatarFile.exists()) {
            try {
                FileUtils.copyFile(avatarFile, new File(ctx.getFileRoot() + getAvatarFilename(userId)));
                if (loadAvatarFromFile(userId)) {
                    EventBus.getDefault().post(new AvatarReadyEvent(userId, false));
                }
            } catch (Exception e) {
                Log.e("UploadAvatar", e.getMessage());
            }
            // Sent as image/jpeg, matching the .jpg name that getAvatarFilename gives the local
            // copy.
            TypedFile typedFile = new TypedFile("image/jpeg", avatarFile);
            UploadAvatarCallback uploadAvatarCallback = new UploadAvatarCallback(userId, typedFile);
            uploadAvatarCallbackHandler = new RunnableCallbackHandler<>(uploadAvatarCallback);
        }
    }

    /**
     * One name shared by downloads, uploads and removeBlankFiles; for example user 42 maps to
     * avatar_42.jpg under the file root.
     */
    public String getAvatarFilename(Integer userId) {
        return "avatar_" + userId.toString() + ".jpg";
    }

    /**
     * Supplies the upload request through makeCall and clears uploadAvatarCallbackHandler on
     * either outcome.
     */
    private class UploadAvatarCallback implements RunnableCallback<RestResponseDto> {

        private final Integer userId;
        private final TypedFile typedFile;

        public UploadAvatarCallback(Integer userId, TypedFile typedFile) {
            this.userId = userId;
            this.typedFile = typedFile;
        }

        @Override
        public void success(RestResponseDto restResponseDto, Response response) {
            uploadAvatarCallbackHandler = null;
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            uploadAvatarCallbackHandler = null;
        }

        @Override
        public void makeCall(Callback<RestResponseDto> wrapperCallback) {
            VeldevexApplication.getContext().getRestService().uploadImage(userId, "TestImage", typedFile, wrapperCallback);
        }
    }

    /**
     * State of one pending download: the user, when it began, its callback and the handler built
     * from that callback by start.
     */
    private class DownloadJob {
        private Integer avatarId;
        private Integer userId;
        private Long startTimestamp;
        private RunnableCallback runnableCallback;
        private RunnableCallbackHandler runnableCallbackHandler;

        public Integer getAvatarId() {
            return avatarId;
        }

        public void setAvatarId(Integer avatarId) {
            this.avatarId = avatarId;
        }

        public Integer getUserId() {
            return userId;
        }

        public void setUserId(Integer userId) {
            this.userId = userId;
        }

        public Long getStartTimestamp() {
            return startTimestamp;
        }

        public void setStartTimestamp(Long startTimestamp) {
            this.startTimestamp = startTimestamp;
        }

        public RunnableCallback getRunnableCallback() {
            return runnableCallback;
        }

        public void setRunnableCallback(RunnableCallback runnableCallback) {
            this.runnableCallback = runnableCallback;
        }

        public RunnableCallbackHandler getRunnableCallbackHandler() {
            return runnableCallbackHandler;
        }

        public void setRunnableCallbackHandler(RunnableCallbackHandler runnableCallbackHandler) {
            this.runnableCallbackHandler = runnableCallbackHandler;
        }

        public void start() {
            runnableCallbackHandler = new RunnableCallbackHandler<Response>(runnableCallback);
        }
    }

    /**
     * Fetches one user's image. failure does nothing, so a failed job stays in jobs until the
     * thirty-second check in getAvatarBitmap removes it.
     */
    private class DownloadAvatarCallback implements RunnableCallback<Response> {

        private final Integer userId;

        private DownloadAvatarCallback(Integer userId) {
            this.userId = userId;
        }

        @Override
        public void success(Response fileData, Response response) {
            // The second Response argument is handed on; handleDownloadAvatarSuccess reads its
            // body as raw bytes.
            handleDownloadAvatarSuccess(response, userId);
        }

        @Override
        public void failure(RetrofitError retrofitError) {
        }

        @Override
        public void makeCall(Callback<Response> wrapperCallback) {
            VeldevexApplication.getContext().getRestService().getImage(userId, wrapperCallback);
        }
    }

}
