/*
 * Base for Robolectric tests that drive the app over real HTTP against a stub server. A static
 * block starts the server and sets the endpoint property before any subclass runs. Tests build
 * users and sessions through the app's own REST service with call, createUser and befriend. They
 * wait for asynchronous answers with waitFor and settle, both of which pump the main looper. After
 * each test, resetApp clears the static singletons by reflection, so the next test starts from
 * nothing.
 */
package com.veldevex.androidapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.veldevex.androidapp.business.VeldevexRestService;
import com.veldevex.androidapp.business.dtos.ContactDto;
import com.veldevex.androidapp.business.dtos.LoginDto;
import com.veldevex.androidapp.business.dtos.LoginSuccessDto;
import com.veldevex.androidapp.business.dtos.PasswordResetRequestDto;
import com.veldevex.androidapp.business.dtos.RestResponseDto;
import com.veldevex.androidapp.business.managers.AlarmEventManager;
import com.veldevex.androidapp.business.managers.AlarmToneManager;
import com.veldevex.androidapp.business.managers.AvatarManager;
import com.veldevex.androidapp.business.managers.CreditManager;
import com.veldevex.androidapp.business.managers.FriendManager;
import com.veldevex.androidapp.business.managers.GroupManager;
import com.veldevex.androidapp.business.managers.SendManager;
import com.veldevex.androidapp.business.managers.TimelineManager;
import com.veldevex.androidapp.components.application.VeldevexApplication;
import com.veldevex.androidapp.framework.Fonts;
import com.veldevex.androidapp.util.os.SessionManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import de.greenrobot.event.EventBus;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the stub server, started once in-process on a free port of 127.0.0.1, and
 * resets the app's singletons after each test, as a new process would.
 */
public abstract class AppTestBase {

    protected static final StubServer server;
    private static final AtomicInteger names = new AtomicInteger();

    static {
        try {
            // Port 0 lets the operating system choose a free port, which getUrl then reports. A
            // start failure is rethrown unchecked, so the class fails to initialise and no test in
            // any subclass runs.
            server = StubServer.start(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.setProperty(VeldevexApplication.ENDPOINT_PROPERTY, server.getUrl());
    }

    /**
     * Runs before the first test's application is created, so the endpoint setting is in place.
     */
    @BeforeClass
    public static void pointAppAtStubServer() {
        System.setProperty(VeldevexApplication.ENDPOINT_PROPERTY, server.getUrl());
    }

    @After
    public void resetApp() throws Exception {
        for (Class<?> c : new Class<?>[]{SessionManager.class, AlarmEventManager.class, AlarmToneManager.class,
                AvatarManager.class, CreditManager.class, FriendManager.class, GroupManager.class, SendManager.class,
                TimelineManager.class, Fonts.class}) {
            // Clears each listed class's static self field; if a field is renamed, every test
            // fails here with NoSuchFieldException.
            setStatic(c, "self", null);
        }
        setStatic(EventBus.class, "defaultInstance", null);
        // The helper stays open: answers still in flight may write to this test's database.
        setStatic(OpenHelperManager.class, "helper", null);
        // Zeroed along with the helper field so that the two stay consistent for the next test.
        setStatic(OpenHelperManager.class, "instanceCount", 0);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field field = c.getDeclaredField(name);
        // Needed because the fields are private; the null receiver works only because the fields
        // are static.
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper, where Retrofit and AsyncTask answers arrive, until the condition holds.
     */
    protected static void waitFor(String what, Callable<Boolean> condition) {
        try {
            // Makes at most 1000 rounds of an idle and a 10 ms sleep, about ten seconds, before
            // failing with the given description. The condition is checked after idling, so
            // answers already posted to the main looper have run.
            for (int i = 0; i < 1000; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        fail("Timed out waiting for " + what);
    }

    /** Lets the requests in flight come back. */
    protected static void settle() {
        // There is no condition to watch here: thirty rounds of an idle and a 10 ms sleep take
        // about 300 ms, and a last idle then runs whatever arrived during the final sleep.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String unique(String prefix) {
        // The counter alone keeps names unique within a run, and the hex tail varies them between
        // runs. For example, prefix "Tak", counter 3 and a low 24 bits of 0x1a2b3c give
        // "Tak31a2b3c".
        return prefix + names.incrementAndGet() + Long.toHexString(System.nanoTime() & 0xffffff);
    }

    protected static VeldevexRestService rest() {
        return VeldevexApplication.getContext().getRestService();
    }

    /**
     * Makes one REST call with the stored session and answers its result (the Response when the
     * body is empty); a refused call fails the test.
     */
    @SuppressWarnings("unchecked")
    protected static <T> T call(Consumer<Callback<T>> request) {
        // The callback writes a non-null value on every outcome, so null means only that the
        // answer has not come yet.
        final AtomicReference<Object> result = new AtomicReference<>();
        request.accept(new ResultCallback<T>(result));
        waitFor("the server's answer", () -> result.get() != null);
        if (result.get() instanceof RetrofitError) {
            fail("refused: " + ((RetrofitError) result.get()).getMessage());
        }
        // When the body was empty, T must be Response, as uploadedAvatar asks for; otherwise the
        // caller's assignment fails with ClassCastException.
        return (T) result.get();
    }

    /** Makes one REST call as the given person, whose session stays stored. */
    protected static <T> T call(LoginSuccessDto as, Consumer<Callback<T>> request) {
        useSession(as);
        return call(request);
    }

    /**
     * Registers a person on the server through the app's REST service and logs them in there,
     * without storing the session in the app.
     */
    protected static LoginSuccessDto createUser(String username, String firstName, String lastName, String email, String mobile) {
        ContactDto contactDto = new ContactDto();
        contactDto.setUsername(username);
        contactDto.setPassword("secret");
        contactDto.setFirstName(firstName);
        contactDto.setLastName(lastName);
        contactDto.setEmail(email);
        contactDto.setMobile(mobile);
        // Only waits for the register call to succeed; its body is not used.
        AppTestBase.<ContactDto>call(cb -> rest().register(contactDto, cb));
        // The login body is built by SessionManager from the name and the fixed password.
        LoginDto login = SessionManager.getInstance().createLoginDto(username, "secret");
        return AppTestBase.<LoginSuccessDto>call(cb -> rest().login(login, cb));
    }

    protected static LoginSuccessDto createUser(String prefix) {
        String username = unique(prefix);
        // The mobile number uses the counter value that unique just took: counter 3 gives 3 * 7919
        // = 23757, so the number is "0723757".
        return createUser(username, prefix, "Tester", username + "@mail.test", "07" + (names.get() * 7919 % 100000000));
    }

    /** Makes the app's stored session the given person's, as a login does. */
    protected static void useSession(LoginSuccessDto login) {
        SessionManager.getInstance().createLoginSession(login);
    }

    /** The first person asks each of the others as a friend, and each accepts. */
    protected static void befriend(LoginSuccessDto one, LoginSuccessDto... others) {
        for (LoginSuccessDto other : others) {
            // Each pair sends one request from pair[0]'s session, first from one to other and then
            // back, so the session stored afterwards is the last other's.
            for (LoginSuccessDto[] pair : new LoginSuccessDto[][]{{one, other}, {other, one}}) {
                ContactDto contact = new ContactDto();
                contact.setUsername(pair[1].getUsername());
                AppTestBase.<RestResponseDto>call(pair[0], cb -> rest().addFriend(pair[0].getPartyId(), contact, cb));
            }
        }
    }

    /**
     * The person changes their password on another device and every session ends: the app's
     * stored session no longer logs in, so its next calls are refused.
     */
    protected static void changePasswordElsewhere(LoginSuccessDto who) {
        PasswordResetRequestDto change = new PasswordResetRequestDto();
        change.setOldPassword("secret");
        change.setNewPassword("changed");
        AppTestBase.<RestResponseDto>call(who, cb -> rest().changePassword(who.getPartyId(), change, cb));
        // The change is made as who, so their session is stored; expireSessions then ends it along
        // with every other session on the stub server.
        server.expireSessions();
    }

    /** Opens the screen the given one started, which must be of the given class. */
    protected static <A extends Activity> A next(Activity from, Class<A> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume, so its onCreate work, requests
        // included, has begun when this returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static class ResultCallback<T> implements Callback<T> {
        private final AtomicReference<Object> result;

        ResultCallback(AtomicReference<Object> result) {
            this.result = result;
        }

        @Override
        public void success(T t, Response response) {
            // A null body stores the Response instead, which keeps null as the not-yet-answered
            // marker that call waits on.
            result.set(t == null ? response : t);
        }

        @Override
        public void failure(RetrofitError error) {
            result.set(error);
        }
    }
}
