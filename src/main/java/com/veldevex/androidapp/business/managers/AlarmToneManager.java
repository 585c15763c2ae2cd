package com.veldevex.androidapp.business.managers;

import android.content.Context;

import com.veldevex.androidapp.business.VeldevexRestService;
import com.veldevex.androidapp.business.dtos.AlarmDto;
import com.veldevex.androidapp.business.dtos.AlarmType;
import com.veldevex.androidapp.business.dtos.RestResponseDto;
import com.veldevex.androidapp.business.orm.daos.DBAlarm;
import com.veldevex.androidapp.business.orm.daos.DBAlarmTone;
import com.veldevex.androidapp.business.orm.repositories.AlarmToneQueueRepository;
import com.veldevex.androidapp.business.orm.repositories.AlarmTonesRepository;
import com.veldevex.androidapp.business.orm.repositories.AlarmsRepository;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.util.https.RunnableCallback;
import com.veldevex.androidapp.util.os.SessionManager;

import de.akquinet.android.androlog.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedFile;

/**
 * Syncs alarm tones between the local repository and the REST service in both directions.
 */
public class AlarmToneManager
{
	private static AlarmToneManager self;

	private final String TAG = this.getClass().getSimpleName();

	private final Context context;

	private AlarmToneQueueRepository alarmToneQueueRepository;

	private AlarmTonesRepository alarmTonesRepository;

	private AlarmsRepository alarmsRepository;

	private VeldevexRestService veldevexRestService;

	public AlarmToneManager(Context context)
	{
		this.context = context;

		this.alarmsRepository = new AlarmsRepository(context);
		this.alarmTonesRepository = new AlarmTonesRepository(context);
		this.veldevexRestService = VeldevexApplication.getContext().getRestService();
		this.alarmToneQueueRepository = new AlarmToneQueueRepository(context);
	}

	/**
	 * Lazily built single instance tied to the application context, created on the first call.
	 */
	public static AlarmToneManager getInstance()
	{
		if (self == null)
		{
			self = new AlarmToneManager(VeldevexApplication.getContext());
		}

		return self;
	}

	public DBAlarmTone getAlarmToneBySystemId(Integer systemId)
	{
		return this.alarmTonesRepository.getBySystemId(systemId);
	}

	public DBAlarmTone getAlarmToneByLocalId(Integer localId)
	{
		return this.alarmTonesRepository.getById(localId);
	}

	/**
	 * Own tones are stored under the session user id and system tones under 0; includeSystemTones
	 * is unboxed, so null throws.
	 */
	public List<DBAlarmTone> getAlarmTones(Boolean includeSystemTones)
	{
		List<DBAlarmTone> dbAlarmTones = this.alarmTonesRepository.getAll(SessionManager.getInstance().getUserId());
		if (includeSystemTones)
			dbAlarmTones.addAll(this.alarmTonesRepository.getAll(0));

		// Own and system tones end up in one list, in DBAlarmTone's natural order.
		Collections.sort(dbAlarmTones);

		return dbAlarmTones;
	}

	/**
	 * Only flags the tone and starts an upload pass; the row is removed after the server confirms.
	 * Unknown ids do nothing.
	 */
	public void deleteAlarmToneByLocalId(Integer localId)
	{
		DBAlarmTone dbAlarmTone = this.getAlarmToneByLocalId(localId);

		if (dbAlarmTone != null)
		{
			dbAlarmTone.setRequiresDelete(true);

			this.alarmTonesRepository.update(dbAlarmTone);

			this.uploadAlarmTones();
		}
	}

	public void setAlarmToneSystemId(Integer localId, Integer systemId)
	{
		DBAlarmTone dbAlarmTone = this.getAlarmToneByLocalId(localId);

		if (dbAlarmTone != null)
		{
			dbAlarmTone.setId(systemId);
			dbAlarmTone.setRequiresUpload(false);

			this.alarmTonesRepository.update(dbAlarmTone);
		}
	}

	/**
	 * Upload and delete are checked separately, so a tone flagged for both gets both calls.
	 */
	public void uploadAlarmTones()
	{
		final Integer userId = SessionManager.getInstance().getUserId();
		List<DBAlarmTone> alarmTones = this.alarmTonesRepository.getAllForUpload(userId);

		for (final DBAlarmTone dbAlarmTone : alarmTones)
		{
			if (dbAlarmTone.isRequiresUpload())
			{
				if (dbAlarmTone.getAlarmToneName() == null || dbAlarmTone.getAlarmToneName().isEmpty())
				{
					// Null or empty names are sent as "NewVeldevex".
					dbAlarmTone.setAlarmToneName("NewVeldevex");
				}

				// The server id is not known until the response, so the success handler finds the
				// row by its local id.
				final Integer localAlarmToneId = dbAlarmTone.getLocalId();
				@SuppressWarnings("ConstantConditions") final File file = new File(VeldevexApplication.getContext().getFileRoot() + dbAlarmTone.getFileName());
				// A missing file skips the upload and leaves requiresUpload set for a later call.
				if (file.exists())
				{
					final TypedFile typedFile = new TypedFile("audio/mp4", file);

					RunnableCallback<AlarmDto> createAlarmCallback = new RunnableCallback<AlarmDto>()
					{
						public void success(AlarmDto alarmDto, Response response)
						{
							AlarmToneManager.this.handleUploadAlarmSuccess(alarmDto, localAlarmToneId);
						}

						public void failure(RetrofitError error)
						{
							AlarmToneManager.this.handleUploadAlarmFailure(error);
						}

						@Override
						public void makeCall(Callback<AlarmDto> wrapperCallback)
						{
							VeldevexApplication.getContext().getRestService().uploadAlarm(userId, dbAlarmTone.getAlarmToneName(), dbAlarmTone.getDuration(), typedFile, wrapperCallback);
						}
					};

					VeldevexApplication.callRestService(createAlarmCallback);
				}
			}

			if (dbAlarmTone.isRequiresDelete())
			{
				RunnableCallback<RestResponseDto> deleteAlarmToneCallback = new RunnableCallback<RestResponseDto>()
				{
					public void success(RestResponseDto restResponseDto, Response response)
					{
						AlarmToneManager.this.handleDeleteAlarmToneSuccess(restResponseDto, dbAlarmTone.getLocalId());
					}

					public void failure(RetrofitError error)
					{
						AlarmToneManager.this.handleDeleteAlarmToneFailure(error);
					}

					@Override
					public void makeCall(Callback<RestResponseDto> wrapperCallback)
					{
						VeldevexApplication.getContext().getRestService().deleteAlarm(userId, dbAlarmTone.getId(), wrapperCallback);
					}
				};

				VeldevexApplication.callRestService(deleteAlarmToneCallback);
			}
		}
	}

	/**
	 * Saves the server-assigned id and clears the upload flag on the stored row, when the row has
	 * not been deleted meanwhile.
	 */
	private void handleUploadAlarmSuccess(AlarmDto alarmDto, Integer localAlarmToneId)
	{
		DBAlarmTone alarmTone = this.alarmTonesRepository.getById(localAlarmToneId);
		if (alarmTone != null)
		{
			alarmTone.setRequiresUpload(false);
			alarmTone.setId(alarmDto.getId());
			this.alarmTonesRepository.update(alarmTone);
		}
	}

	private void handleUploadAlarmFailure(RetrofitError error)
	{

	}

	/**
	 * The local row is deleted only once the server has confirmed.
	 */
	private void handleDeleteAlarmToneSuccess(RestResponseDto restResponseDto, Integer localId)
	{
		this.alarmTonesRepository.deleteById(localId);
	}

	private void handleDeleteAlarmToneFailure(RetrofitError error)
	{

	}

	public void downloadAlarmToneList()
	{
		final Integer userId = SessionManager.getInstance().getUserId();

		RunnableCallback<List<AlarmDto>> downloadAlarmToneListCallback = new RunnableCallback<List<AlarmDto>>()
		{
			public void success(List<AlarmDto> alarmDtos, Response response)
			{
				AlarmToneManager.this.handleDownloadAlarmToneListSuccess(alarmDtos, response);
			}

			public void failure(RetrofitError error)
			{
				AlarmToneManager.this.handleDownloadAlarmToneListFailure(error);
			}

			@Override
			public void makeCall(Callback<List<AlarmDto>> wrapperCallback)
			{
				VeldevexApplication.getContext().getRestService().getAlarms(userId, wrapperCallback);
			}
		};

		VeldevexApplication.callRestService(downloadAlarmToneListCallback);
	}

	/**
	 * USER_UPLOAD tones belong to their owner; every other type is stored under user and sender 0,
	 * the key getAlarmTones reads system tones from.
	 */
	private void handleDownloadAlarmToneListSuccess(List<AlarmDto> alarmDtos, Response response)
	{
		Integer userId = SessionManager.getInstance().getUserId();

		for (AlarmDto alarmDto : alarmDtos)
		{
			DBAlarmTone dbAlarmTone = this.getAlarmToneBySystemId(alarmDto.getId());
			// New server ids get a fresh row flagged for download; known ones only have owner,
			// name and duration refreshed, keeping file name and flags.
			if (dbAlarmTone == null)
			{
				dbAlarmTone = new DBAlarmTone();

				dbAlarmTone.setId(alarmDto.getId());
				if (alarmDto.getAlarmType().equals(AlarmType.USER_UPLOAD))
				{
					dbAlarmTone.setUserId(alarmDto.getOwnerId());
					dbAlarmTone.setSenderId(alarmDto.getOwnerId());
				}
				else
				{
					dbAlarmTone.setUserId(0);
					dbAlarmTone.setSenderId(0);
				}
				dbAlarmTone.setAlarmToneName(alarmDto.getName());
				// Duration goes through intValue() to a float, so 30 seconds becomes 30.0f; null
				// becomes 0.
				Float duration = alarmDto.getDurationInSeconds() == null ? 0f : (float) alarmDto.getDurationInSeconds().intValue();
				dbAlarmTone.setDuration(duration);
				dbAlarmTone.setRequiresDownload(true);
				dbAlarmTone.setRequiresDelete(false);

				this.alarmTonesRepository.create(dbAlarmTone);

				Log.i("AlarmEventManager", "Downloading ownVeldevex alarmTone: " + dbAlarmTone.getId().toString() + " owner: " + alarmDto.getOwnerId());
			}
			else
			{
				if (alarmDto.getAlarmType().equals(AlarmType.USER_UPLOAD))
				{
					dbAlarmTone.setUserId(alarmDto.getOwnerId());
					dbAlarmTone.setSenderId(alarmDto.getOwnerId());
				}
				else
				{
					dbAlarmTone.setUserId(0);
					dbAlarmTone.setSenderId(0);
				}
				dbAlarmTone.setAlarmToneName(alarmDto.getName());
				Float duration = alarmDto.getDurationInSeconds() == null ? 0f : (float) alarmDto.getDurationInSeconds().intValue();
				dbAlarmTone.setDuration(duration);

				this.alarmTonesRepository.update(dbAlarmTone);
			}
		}

		// Runs after the merge so rows created above are downloaded in this pass.
		this.downloadAlarmTones();
	}

	private void handleDownloadAlarmToneListFailure(RetrofitError retrofitError)
	{

	}

	public void downloadAlarmTones()
	{
		List<DBAlarmTone> dbAlarmTonesForDownload = this.alarmTonesRepository.getAllForDownload();
		for (DBAlarmTone dbAlarmTone : dbAlarmTonesForDownload)
		{
			this.downloadAlarmTone(dbAlarmTone.getId());
		}
	}

	public void downloadAlarmTone(Integer alarmToneId)
	{
		final Integer userId = SessionManager.getInstance().getUserId();

		final RunnableCallback<Response> downloadAlarmCallback = new RunnableCallback<Response>()
		{
			public void success(Response fileData, Response response)
			{
				AlarmToneManager.this.handleDownloadAlarmSuccess(response, alarmToneId);
			}

			public void failure(RetrofitError error)
			{
				AlarmToneManager.this.handleDownloadAlarmFailure(error);
			}

			@Override
			public void makeCall(Callback<Response> wrapperCallback)
			{
				VeldevexApplication.getContext().getRestService().getAlarm(userId, alarmToneId, wrapperCallback);
			}
		};

		VeldevexApplication.callRestService(downloadAlarmCallback);
	}

	private void handleDownloadAlarmSuccess(Response response, final Integer alarmToneId)
	{
		DBAlarmTone dbAlarmTone = this.alarmTonesRepository.getBySystemId(alarmToneId);

		// The name is device id, underscore, local id and ".mp4"; local id 7 gives a name ending
		// "_7.mp4".
		String fileName = VeldevexApplication.getContext().getCachedDeviceId() + "_" + String.valueOf(dbAlarmTone.getLocalId()) + ".mp4";

		boolean downloadSuccess = false;
		try
		{
			// Any exception here, including a body that is not a TypedByteArray, leaves
			// requiresDownload set and the file name unchanged.
			TypedByteArray typedByteArray = (TypedByteArray) response.getBody();
			FileOutputStream fos = new FileOutputStream(VeldevexApplication.getContext().getFileRoot() + fileName);
			try
			{
				fos.write(typedByteArray.getBytes());
			}
			finally
			{
				fos.close();
			}
			downloadSuccess = true;
		}
		catch (Exception ignore)
		{
		}

		if (downloadSuccess)
		{
			dbAlarmTone.setFileName(fileName);
			dbAlarmTone.setRequiresDownload(false);
			this.alarmTonesRepository.update(dbAlarmTone);

			// With the file in place, the first alarm using this tone that is marked
			// play-immediately is started; at most one per download.
			List<DBAlarm> dbAlarms = this.alarmsRepository.getAlarmsByLocalRingtoneId(dbAlarmTone.getLocalId());
			if (dbAlarms != null && dbAlarms.size() > 0)
			{
				DBAlarm immediateAlarm = null;

				for (DBAlarm dbAlarm : dbAlarms)
				{
					if (dbAlarm.isPlayImmediately())
					{
						immediateAlarm = dbAlarm;
						break;
					}
				}

				if (immediateAlarm != null)
				{
					AlarmEventManager.getInstance().createImmediateVeldevex(immediateAlarm);
				}
			}
		}
	}

	private void handleDownloadAlarmFailure(RetrofitError error)
	{

	}
}
