/*
 * Stub backend: the state and the rules.
 *
 * A stand-in for the Veldevex app's backend, for running and testing the app on this machine
 * (see StubServer.java and README.md in this folder). Everything lives in memory: persons,
 * sessions, friendships, invites, groups, events, tones (with their audio), pictures, credit and
 * timeline. Every answer is computed from that state; nothing is canned and nothing is fetched.
 * The app's own DTO classes are used so that the Gson wire format is the app's.
 */
package server;

import com.veldevex.androidapp.business.dtos.AlarmDto;
import com.veldevex.androidapp.business.dtos.AlarmEventDto;
import com.veldevex.androidapp.business.dtos.AlarmType;
import com.veldevex.androidapp.business.dtos.ContactDto;
import com.veldevex.androidapp.business.dtos.CreditCheckDto;
import com.veldevex.androidapp.business.dtos.CreditTransactionDto;
import com.veldevex.androidapp.business.dtos.FriendGroupDto;
import com.veldevex.androidapp.business.dtos.FriendshipStatus;
import com.veldevex.androidapp.business.dtos.LoginDto;
import com.veldevex.androidapp.business.dtos.LoginSuccessDto;
import com.veldevex.androidapp.business.dtos.PasswordResetRequestDto;
import com.veldevex.androidapp.business.dtos.RestResponseDto;
import com.veldevex.androidapp.business.dtos.TimelineDto;
import com.veldevex.androidapp.business.dtos.TimelineEventType;
import com.veldevex.androidapp.business.dtos.VeldevexDto;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/** All methods are called by StubServer while it holds this object's lock. */
class Backend {

    /** An error answer: the HTTP status and a RestResponseDto carrying the message. */
    static class ApiException extends RuntimeException {
        final int status;
        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Raw bytes with their content type (tone audio, portrait picture). */
    static class Blob {
        final byte[] data;
        final String contentType;
        Blob(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
        }
    }

    private static class Person {
        int id;
        String username, firstName, lastName, email, mobile;
        String salt, passwordHash;
        int credit;
        Integer avatarId;
        Blob picture;
    }

    private static class Friendship {
        int requesterId, addresseeId;
        boolean approved;
        Long approvalDate;
        int other(int personId) { return personId == requesterId ? addresseeId : requesterId; }
    }

    private static class Invite {
        int inviterId;
        String email, mobile;
        long date;
    }

    private static class Group {
        int id, ownerId;
        String name;
        Set<Integer> friendIds = new LinkedHashSet<Integer>();
    }

    private static class Tone {
        int id;
        int ownerId;          // 0 for system tones
        String name;
        AlarmType type;
        float duration;
        Blob audio;
        boolean deleted;      // removed from its owner's list; audio kept while events use it
    }

    private static class TimelineEntry {
        int id, personId, friendId;
        long date;
        TimelineEventType type;
    }

    /** CreditManager's price table: recipients (clamped to 1..10) to credits. */
    static final int[] PRICE = {25, 25, 40, 50, 60, 70, 80, 85, 90, 95, 100};
    static final int MAX_BOMB_TARGETS = 10;
    private static final Pattern FIRE_TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}.*");

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();

    private final Map<Integer, Person> persons = new TreeMap<Integer, Person>();
    private final Map<String, Integer> sessions = new HashMap<String, Integer>();
    private final List<Friendship> friendships = new ArrayList<Friendship>();
    private final List<Invite> invites = new ArrayList<Invite>();
    private final Map<Integer, Group> groups = new TreeMap<Integer, Group>();
    private final Map<Integer, Tone> tones = new TreeMap<Integer, Tone>();
    private final Map<Integer, AlarmEventDto> events = new TreeMap<Integer, AlarmEventDto>();
    private final List<TimelineEntry> timeline = new ArrayList<TimelineEntry>();
    private final List<CreditTransactionDto> ledger = new ArrayList<CreditTransactionDto>();
    private final Set<String> creditedReferences = new HashSet<String>();

    private int nextPersonId = 1, nextGroupId = 1, nextToneId = 1, nextEventId = 1;
    private int nextTimelineId = 1, nextAvatarId = 1;

    Backend() {
        String[] names = {"Single Beep", "Double Beep", "Triple Beep", "Quadruple Beep",
                "Single High Beep", "Double High Beep", "Triple High Beep", "Quadruple High Beep"};
        int[] hz = {440, 494, 523, 587, 659, 784, 880, 988};
        for (int i = 0; i < names.length; i++) {
            Tone t = new Tone();
            t.id = nextToneId++;
            t.ownerId = 0;
            t.name = names[i];
            t.type = AlarmType.SYSTEM;
            t.duration = 2f;
            t.audio = new Blob(beepWav(hz[i], i % 4 + 1, 2), "audio/wav");
            tones.put(t.id, t);
        }
    }

    // ---------------------------------------------------------------- sessions and accounts

    /** The person of a session token, or null when the token is unknown. */
    Integer sessionPerson(String token) {
        return token == null ? null : sessions.get(token);
    }

    /** Forgets every session, as a server restart would; the next /secure call gets 401. */
    void expireSessions() {
        sessions.clear();
    }

    ContactDto register(ContactDto in) {
        if (in == null || blank(in.getUsername()) || blank(in.getPassword())) {
            throw new ApiException(400, "Username and password are required");
        }
        if (findByUsername(in.getUsername()) != null) {
            throw new ApiException(409, "Username " + in.getUsername().trim() + " is already taken");
        }
        Person p = new Person();
        p.id = nextPersonId++;
        p.username = in.getUsername().trim();
        p.firstName = in.getFirstName();
        p.lastName = in.getLastName();
        p.email = trimToNull(in.getEmail());
        p.mobile = trimToNull(in.getMobile());
        setPassword(p, in.getPassword());
        persons.put(p.id, p);

        // Invites recorded for this email or mobile become friend requests from their senders.
        for (Invite inv : new ArrayList<Invite>(invites)) {
            if (sameEmail(inv.email, p.email) || sameMobile(inv.mobile, p.mobile)) {
                invites.remove(inv);
                if (inv.inviterId != p.id && friendship(inv.inviterId, p.id) == null) {
                    Friendship f = new Friendship();
                    f.requesterId = inv.inviterId;
                    f.addresseeId = p.id;
                    friendships.add(f);
                }
            }
        }
        return contact(p, p.id);
    }

    LoginSuccessDto login(LoginDto in) {
        Person p = in == null ? null : findByUsername(in.getUsername());
        String given = in == null ? null : in.getPasswordToken();
        boolean ok = false;
        if (p != null && given != null) {
            String expected = Boolean.TRUE.equals(in.getHashedPassword()) ? given : hash(p.salt, given);
            ok = MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                    p.passwordHash.getBytes(StandardCharsets.UTF_8));
        }
        if (!ok) {
            throw new ApiException(401, "Wrong username or password");
        }
        String token = randomHex(16);
        sessions.put(token, p.id);

        LoginSuccessDto out = new LoginSuccessDto();
        out.setPartyId(p.id);
        out.setEmployerId(0);
        out.setPasswordToken(p.passwordHash);
        out.setUsername(p.username);
        out.setServerName("veldevex-stub");
        out.setAppVersion("1");
        out.setFirstName(p.firstName);
        out.setLastName(p.lastName);
        out.setAuthorizationToken(token);
        out.setPermissions(new ArrayList<String>(Collections.singletonList("USER")));
        return out;
    }

    RestResponseDto forgotPassword(PasswordResetRequestDto in) {
        String email = in == null ? null : in.getEmail();
        for (Person p : persons.values()) {
            if (sameEmail(p.email, email)) {
                return status("200", "A password reset email has been sent to " + p.email);
            }
        }
        return status("404", "No account is registered with that email address");
    }

    ContactDto getPerson(int actor, int partyId) {
        return contact(person(partyId), actor);
    }

    RestResponseDto setPerson(int actor, ContactDto in) {
        if (in == null) {
            throw new ApiException(400, "A contact is required");
        }
        Person p = person(actor);
        if (in.getFirstName() != null) p.firstName = in.getFirstName();
        if (in.getLastName() != null) p.lastName = in.getLastName();
        if (in.getEmail() != null) p.email = trimToNull(in.getEmail());
        if (in.getMobile() != null) p.mobile = trimToNull(in.getMobile());
        return status("200", "Person updated");
    }

    RestResponseDto changePassword(int actor, int partyId, PasswordResetRequestDto in) {
        self(actor, partyId);
        Person p = person(actor);
        if (in == null || in.getOldPassword() == null
                || !hash(p.salt, in.getOldPassword()).equals(p.passwordHash)) {
            return status("400", "The old password is wrong");
        }
        if (blank(in.getNewPassword())) {
            return status("400", "The new password is empty");
        }
        setPassword(p, in.getNewPassword());
        return status("200", "Password changed");
    }

    // ---------------------------------------------------------------- friends and invites

    List<ContactDto> contactMatch(int actor, int partyId, List<ContactDto> contacts) {
        self(actor, partyId);
        Map<Integer, ContactDto> matched = new LinkedHashMap<Integer, ContactDto>();
        if (contacts != null) {
            for (ContactDto c : contacts) {
                if (c == null) continue;
                for (Person p : persons.values()) {
                    boolean byEmail = sameEmail(p.email, c.getEmail());
                    boolean byMobile = sameMobile(p.mobile, c.getMobile());
                    if (!byEmail && !byMobile) continue;
                    ContactDto dto = matched.get(p.id);
                    if (dto == null) {
                        dto = contact(p, actor);
                        if (p.id != actor && friendship(actor, p.id) == null) {
                            dto.setEmail(null);
                            dto.setMobile(null);
                        }
                        matched.put(p.id, dto);
                    }
                    if (byEmail) dto.setEmail(p.email);
                    if (byMobile) dto.setMobile(p.mobile);
                }
            }
        }
        return new ArrayList<ContactDto>(matched.values());
    }

    List<ContactDto> friends(int actor, int partyId) {
        self(actor, partyId);
        List<ContactDto> out = new ArrayList<ContactDto>();
        for (Friendship f : friendships) {
            if (f.requesterId == partyId || f.addresseeId == partyId) {
                out.add(contact(person(f.other(partyId)), partyId));
            }
        }
        return out;
    }

    RestResponseDto addFriend(int actor, int partyId, ContactDto in) {
        self(actor, partyId);
        if (in == null) {
            throw new ApiException(400, "A contact is required");
        }
        Person target;
        if (!blank(in.getUsername())) {
            target = findByUsername(in.getUsername());
            if (target == null) {
                throw new ApiException(404, "No person with username " + in.getUsername().trim());
            }
        } else if (!blank(in.getEmail()) || !blank(in.getMobile())) {
            target = null;
            for (Person p : persons.values()) {
                if (sameEmail(p.email, in.getEmail()) || sameMobile(p.mobile, in.getMobile())) {
                    target = p;
                    break;
                }
            }
            if (target == null) {
                for (Invite inv : invites) {
                    if (inv.inviterId == actor && sameEmail(inv.email, in.getEmail())
                            && sameMobile(inv.mobile, in.getMobile())) {
                        return status("200", "Invite already recorded");
                    }
                }
                Invite inv = new Invite();
                inv.inviterId = actor;
                inv.email = trimToNull(in.getEmail());
                inv.mobile = trimToNull(in.getMobile());
                inv.date = System.currentTimeMillis();
                invites.add(inv);
                return status("200", "Invite recorded");
            }
        } else {
            throw new ApiException(400, "A username, email or mobile is required");
        }
        if (target.id == actor) {
            throw new ApiException(400, "You cannot befriend yourself");
        }
        Friendship f = friendship(actor, target.id);
        if (f == null) {
            f = new Friendship();
            f.requesterId = actor;
            f.addresseeId = target.id;
            friendships.add(f);
            return status("200", "Friend request sent to " + target.username);
        }
        if (f.approved) {
            return status("200", "Already friends with " + target.username);
        }
        if (f.requesterId == actor) {
            return status("200", "Friend request to " + target.username + " already sent");
        }
        f.approved = true;
        f.approvalDate = System.currentTimeMillis();
        addTimeline(actor, target.id, TimelineEventType.FRIENDSHIP);
        addTimeline(target.id, actor, TimelineEventType.FRIENDSHIP);
        return status("200", "Friend request from " + target.username + " accepted");
    }

    RestResponseDto deleteFriend(int actor, int partyId, int friendId) {
        self(actor, partyId);
        Friendship f = friendship(actor, friendId);
        if (f == null) {
            throw new ApiException(404, "No friendship with person " + friendId);
        }
        friendships.remove(f);
        for (Group g : groups.values()) {
            if (g.ownerId == actor) g.friendIds.remove(friendId);
            if (g.ownerId == friendId) g.friendIds.remove(actor);
        }
        return status("200", f.approved ? "Friend removed" : "Friend request removed");
    }

    // ---------------------------------------------------------------- pictures

    RestResponseDto uploadPicture(int actor, int partyId, String name, Blob file) {
        self(actor, partyId);
        if (file == null || file.data.length == 0) {
            throw new ApiException(400, "The multipart part \"file\" is missing or empty");
        }
        Person p = person(actor);
        p.picture = file;
        p.avatarId = nextAvatarId++;
        RestResponseDto r = status("200", "Picture " + name + " stored");
        r.setDeveloperMessage("avatarId=" + p.avatarId);
        return r;
    }

    Blob picture(int partyId) {
        Person p = person(partyId);
        if (p.picture == null) {
            throw new ApiException(404, "Person " + partyId + " has no picture");
        }
        return p.picture;
    }

    // ---------------------------------------------------------------- groups

    List<FriendGroupDto> groups(int actor, int partyId) {
        self(actor, partyId);
        List<FriendGroupDto> out = new ArrayList<FriendGroupDto>();
        for (Group g : groups.values()) {
            if (g.ownerId == partyId) out.add(groupDto(g));
        }
        return out;
    }

    RestResponseDto createGroup(int actor, int partyId, FriendGroupDto in) {
        self(actor, partyId);
        if (in == null || blank(in.getName())) {
            throw new ApiException(400, "A group name is required");
        }
        Group g = new Group();
        g.id = nextGroupId++;
        g.ownerId = actor;
        g.name = in.getName();
        List<Integer> dropped = addMembers(g, in.getFriendIds());
        groups.put(g.id, g);
        RestResponseDto r = status("200", "Group " + g.name + " created");
        r.setDeveloperMessage("groupId=" + g.id + (dropped.isEmpty() ? "" : "; not friends, left out: " + dropped));
        return r;
    }

    RestResponseDto deleteGroup(int actor, int partyId, int groupId) {
        self(actor, partyId);
        groups.remove(ownGroup(actor, groupId).id);
        return status("200", "Group deleted");
    }

    List<ContactDto> addToGroup(int actor, int partyId, int groupId, List<Integer> friendIds) {
        self(actor, partyId);
        Group g = ownGroup(actor, groupId);
        addMembers(g, friendIds);
        return members(g);
    }

    List<ContactDto> removeFromGroup(int actor, int partyId, int groupId, int friendId) {
        self(actor, partyId);
        Group g = ownGroup(actor, groupId);
        g.friendIds.remove(friendId);
        return members(g);
    }

    List<ContactDto> groupMembers(int actor, int partyId, int groupId) {
        self(actor, partyId);
        return members(ownGroup(actor, groupId));
    }

    // ---------------------------------------------------------------- tones

    AlarmDto uploadTone(int actor, int partyId, String name, String duration, Blob file) {
        self(actor, partyId);
        if (file == null || file.data.length == 0) {
            throw new ApiException(400, "The multipart part \"file\" is missing or empty");
        }
        float seconds;
        try {
            seconds = Float.parseFloat(duration);
        } catch (NumberFormatException e) {
            throw new ApiException(400, "Bad duration " + duration);
        }
        Tone t = new Tone();
        t.id = nextToneId++;
        t.ownerId = actor;
        t.name = blank(name) ? "NewVeldevex" : name;
        t.type = AlarmType.USER_UPLOAD;
        t.duration = seconds;
        t.audio = file;
        tones.put(t.id, t);
        return toneDto(t);
    }

    List<AlarmDto> tones(int actor, int partyId) {
        self(actor, partyId);
        List<AlarmDto> out = new ArrayList<AlarmDto>();
        for (Tone t : tones.values()) {
            if (!t.deleted && (t.type == AlarmType.SYSTEM || t.ownerId == partyId)) out.add(toneDto(t));
        }
        return out;
    }

    Blob toneAudio(int toneId) {
        Tone t = tones.get(toneId);
        if (t == null || (t.deleted && !toneInUse(toneId))) {
            throw new ApiException(404, "No tone " + toneId);
        }
        return t.audio;
    }

    RestResponseDto deleteTone(int actor, int partyId, int toneId) {
        self(actor, partyId);
        Tone t = tones.get(toneId);
        if (t == null || t.deleted) {
            throw new ApiException(404, "No tone " + toneId);
        }
        if (t.ownerId != actor) {
            throw new ApiException(403, "Tone " + toneId + " is not yours to delete");
        }
        t.deleted = true;
        if (!toneInUse(toneId)) tones.remove(toneId);
        return status("200", "Tone deleted");
    }

    // ---------------------------------------------------------------- events

    AlarmEventDto createEvent(int actor, int partyId, AlarmEventDto in) {
        self(actor, partyId);
        if (in == null) {
            throw new ApiException(400, "An event is required");
        }
        int target = in.getTargetPersonId() == null ? actor : in.getTargetPersonId();
        Tone tone = checkEvent(in);
        if (target != actor) {
            approvedFriend(actor, target);
            charge(actor, 1, "Veldevex to person " + target);
        }
        AlarmEventDto e = storeNewEvent(in, actor, target, tone);
        if (target != actor) {
            addTimeline(actor, target, TimelineEventType.ALARM_OUT);
            addTimeline(target, actor, TimelineEventType.ALARM_IN);
        }
        return copy(e);
    }

    AlarmEventDto updateEvent(int actor, int partyId, AlarmEventDto in) {
        if (in == null || in.getId() == null) {
            throw new ApiException(400, "The event id is required");
        }
        AlarmEventDto e = events.get(in.getId());
        if (e == null || e.getTargetPersonId() != partyId) {
            throw new ApiException(404, "Person " + partyId + " has no event " + in.getId());
        }
        int owner = e.getTargetPersonId();
        if (actor == owner) {
            Tone tone = checkEvent(in);
            AlarmEventDto n = copy(in);
            n.setId(e.getId());
            n.setTargetPersonId(owner);
            n.setTargetPersonIds(null);
            n.setSenderPersonId(e.getSenderPersonId());
            n.setSenderFirstName(e.getSenderFirstName());
            n.setAlarmDto(toneDto(tone));
            n.setTriggas(e.getTriggas());
            n.setScheduledDateTime(e.getScheduledDateTime()); // kept by reportEvent, not by edits
            n.setPlayedDateTime(e.getPlayedDateTime());
            events.put(n.getId(), n);
            return copy(n);
        }
        // Another person adds (or replaces) their veldevex in the owner's triggas.
        approvedFriend(actor, owner);
        Tone tone = in.getAlarmId() == null ? null : tones.get(in.getAlarmId());
        if (tone == null) {
            throw new ApiException(400, "alarmId must name a stored tone, was " + in.getAlarmId());
        }
        List<VeldevexDto> triggas = e.getTriggas() == null ? new ArrayList<VeldevexDto>() : e.getTriggas();
        VeldevexDto v = null;
        for (VeldevexDto t : triggas) {
            if (t.getSenderId() != null && t.getSenderId() == actor) v = t;
        }
        if (v == null) {
            v = new VeldevexDto();
            v.setSenderId(actor);
            triggas.add(v);
        }
        v.setAlarmId(tone.id);
        v.setAlarmName(tone.name);
        e.setTriggas(triggas);
        addTimeline(actor, owner, TimelineEventType.ALARM_OUT);
        addTimeline(owner, actor, TimelineEventType.ALARM_IN);
        return copy(e);
    }

    List<AlarmEventDto> events(int actor, int partyId) {
        canSeeEvents(actor, partyId);
        List<AlarmEventDto> out = new ArrayList<AlarmEventDto>();
        for (AlarmEventDto e : events.values()) {
            if (e.getTargetPersonId() == partyId) out.add(copy(e));
        }
        return out;
    }

    AlarmEventDto event(int actor, int partyId, int eventId) {
        canSeeEvents(actor, partyId);
        return copy(eventOf(partyId, eventId));
    }

    RestResponseDto deleteEvent(int actor, int partyId, int eventId) {
        self(actor, partyId);
        AlarmEventDto e = events.get(eventId);
        if (e == null || (e.getTargetPersonId() != actor && e.getSenderPersonId() != actor)) {
            throw new ApiException(404, "Person " + partyId + " has no event " + eventId);
        }
        events.remove(eventId);
        for (Tone t : new ArrayList<Tone>(tones.values())) {
            if (t.deleted && !toneInUse(t.id)) tones.remove(t.id);
        }
        return status("200", "Event deleted");
    }

    RestResponseDto reportEvent(int actor, int partyId, int eventId, boolean fired) {
        self(actor, partyId);
        AlarmEventDto e = eventOf(partyId, eventId);
        long now = System.currentTimeMillis();
        if (fired) {
            e.setPlayedDateTime(now);
            if (e.getScheduledDateTime() == null) e.setScheduledDateTime(now);
        } else {
            e.setScheduledDateTime(now);
        }
        return status("200", fired ? "Event reported fired" : "Event reported scheduled");
    }

    // ---------------------------------------------------------------- credit

    Integer credit(int actor, int partyId) {
        self(actor, partyId);
        return person(actor).credit;
    }

    CreditCheckDto creditCheck(int actor, int partyId, CreditCheckDto in) {
        self(actor, partyId);
        int n = in == null || in.getVeldevexBombNumber() == null ? 1 : in.getVeldevexBombNumber();
        CreditCheckDto out = new CreditCheckDto();
        out.setPersonId(actor);
        out.setVeldevexBombNumber(n);
        out.setCredit(person(actor).credit);
        out.setCreditNeeded(price(n));
        return out;
    }

    RestResponseDto addCredit(int actor, int partyId, CreditTransactionDto in) {
        self(actor, partyId);
        Person p = person(actor);
        if (in == null || in.getAmount() == null || in.getAmount() <= 0) {
            return status("400", "The amount must be a positive number of credits");
        }
        String ref = trimToNull(in.getReferenceNumber());
        if (ref != null && !creditedReferences.add(ref)) {
            return status("409", "Purchase " + ref + " was already credited; balance " + p.credit);
        }
        p.credit += in.getAmount();
        CreditTransactionDto t = gson.fromJson(gson.toJson(in), CreditTransactionDto.class);
        t.setPartyId(actor);
        ledger.add(t);
        return status("200", "Credit added; balance " + p.credit);
    }

    AlarmEventDto triggabomb(int actor, int partyId, AlarmEventDto in) {
        self(actor, partyId);
        if (in == null || in.getTargetPersonIds() == null || in.getTargetPersonIds().isEmpty()) {
            throw new ApiException(400, "targetPersonIds is required");
        }
        Set<Integer> targets = new LinkedHashSet<Integer>();
        for (Integer t : in.getTargetPersonIds()) {
            if (t != null) targets.add(t);
        }
        if (targets.isEmpty() || targets.size() > MAX_BOMB_TARGETS) {
            throw new ApiException(400, "A veldevex bomb takes 1 to " + MAX_BOMB_TARGETS + " recipients");
        }
        Tone tone = checkEvent(in);
        for (Integer t : targets) {
            approvedFriend(actor, t);
        }
        charge(actor, targets.size(), "Veldevex bomb to " + targets);
        AlarmEventDto first = null;
        for (Integer t : targets) {
            AlarmEventDto e = storeNewEvent(in, actor, t, tone);
            if (first == null) first = e;
            addTimeline(actor, t, TimelineEventType.ALARM_OUT);
            addTimeline(t, actor, TimelineEventType.ALARM_IN);
        }
        AlarmEventDto out = copy(first);
        out.setTargetPersonIds(new ArrayList<Integer>(targets));
        return out;
    }

    // ---------------------------------------------------------------- timeline

    List<TimelineDto> timeline(int actor, int partyId) {
        self(actor, partyId);
        List<TimelineEntry> mine = new ArrayList<TimelineEntry>();
        for (TimelineEntry t : timeline) {
            if (t.personId == partyId) mine.add(t);
        }
        Collections.reverse(mine); // entries are appended in time order, so this is newest first
        List<TimelineDto> out = new ArrayList<TimelineDto>();
        for (TimelineEntry t : mine) {
            TimelineDto d = new TimelineDto();
            d.setId(t.id);
            d.setDate(t.date);
            d.setTimelineEventType(t.type);
            d.setFriendId(t.friendId);
            d.setFriendName(displayName(persons.get(t.friendId)));
            out.add(d);
        }
        return out;
    }

    // ---------------------------------------------------------------- helpers

    private void self(int actor, int partyId) {
        if (actor != partyId) {
            throw new ApiException(403, "Person " + actor + " may not act for person " + partyId);
        }
    }

    private Person person(int id) {
        Person p = persons.get(id);
        if (p == null) {
            throw new ApiException(404, "No person " + id);
        }
        return p;
    }

    private Person findByUsername(String username) {
        if (username == null) return null;
        for (Person p : persons.values()) {
            if (p.username.equalsIgnoreCase(username.trim())) return p;
        }
        return null;
    }

    private Friendship friendship(int a, int b) {
        for (Friendship f : friendships) {
            if ((f.requesterId == a && f.addresseeId == b) || (f.requesterId == b && f.addresseeId == a)) {
                return f;
            }
        }
        return null;
    }

    private void approvedFriend(int actor, int other) {
        person(other);
        Friendship f = friendship(actor, other);
        if (f == null || !f.approved) {
            throw new ApiException(403, "Person " + other + " is not an approved friend of person " + actor);
        }
    }

    private void canSeeEvents(int actor, int partyId) {
        person(partyId);
        if (actor != partyId) approvedFriend(actor, partyId);
    }

    private FriendshipStatus statusFor(int viewer, int other) {
        if (viewer == other) return FriendshipStatus.ME;
        Friendship f = friendship(viewer, other);
        if (f == null) return FriendshipStatus.MATCHED;
        if (f.approved) return FriendshipStatus.APPROVED;
        return f.requesterId == viewer ? FriendshipStatus.OUTGOING_REQUEST : FriendshipStatus.INCOMING_REQUEST;
    }

    /** A person as the viewer sees it; email, mobile and credit only where the viewer may see them. */
    private ContactDto contact(Person p, int viewer) {
        ContactDto c = new ContactDto();
        c.setId(p.id);
        c.setUsername(p.username);
        c.setFirstName(p.firstName);
        c.setLastName(p.lastName);
        c.setActive(true);
        c.setAvatarId(p.avatarId);
        c.setAlarmNumber(ownAlarmCount(p.id));
        FriendshipStatus s = statusFor(viewer, p.id);
        c.setFriendshipStatus(s);
        if (s != FriendshipStatus.MATCHED) {
            c.setEmail(p.email);
            c.setMobile(p.mobile);
        }
        if (s == FriendshipStatus.ME) {
            c.setCredit(p.credit);
        }
        Friendship f = friendship(viewer, p.id);
        if (f != null && f.approved) {
            c.setFriendshipApprovalDate(f.approvalDate);
        }
        return c;
    }

    private int ownAlarmCount(int personId) {
        int n = 0;
        for (AlarmEventDto e : events.values()) {
            if (e.getTargetPersonId() == personId && e.getSenderPersonId() == personId) n++;
        }
        return n;
    }

    private String displayName(Person p) {
        if (p == null) return null;
        String name = ((p.firstName == null ? "" : p.firstName) + " " + (p.lastName == null ? "" : p.lastName)).trim();
        return name.isEmpty() ? p.username : name;
    }

    private FriendGroupDto groupDto(Group g) {
        FriendGroupDto d = new FriendGroupDto();
        d.setId(g.id);
        d.setName(g.name);
        d.setOwnerId(g.ownerId);
        d.setFriendIds(new LinkedHashSet<Integer>(g.friendIds));
        return d;
    }

    private Group ownGroup(int actor, int groupId) {
        Group g = groups.get(groupId);
        if (g == null || g.ownerId != actor) {
            throw new ApiException(404, "Person " + actor + " has no group " + groupId);
        }
        return g;
    }

    /** Adds the ids that are friends (approved or requested) of the owner; answers the others. */
    private List<Integer> addMembers(Group g, Collection<Integer> ids) {
        List<Integer> dropped = new ArrayList<Integer>();
        if (ids == null) return dropped;
        for (Integer id : ids) {
            if (id != null && friendship(g.ownerId, id) != null) g.friendIds.add(id);
            else dropped.add(id);
        }
        return dropped;
    }

    private List<ContactDto> members(Group g) {
        List<ContactDto> out = new ArrayList<ContactDto>();
        for (Integer id : g.friendIds) {
            Person p = persons.get(id);
            if (p != null) out.add(contact(p, g.ownerId));
        }
        return out;
    }

    private AlarmDto toneDto(Tone t) {
        AlarmDto d = new AlarmDto();
        d.setId(t.id);
        d.setName(t.name);
        d.setOwnerId(t.ownerId);
        d.setAlarmType(t.type);
        d.setDurationInSeconds(t.duration);
        return d;
    }

    private boolean toneInUse(int toneId) {
        for (AlarmEventDto e : events.values()) {
            if (e.getAlarmId() != null && e.getAlarmId() == toneId) return true;
            if (e.getTriggas() != null) {
                for (VeldevexDto v : e.getTriggas()) {
                    if (v.getAlarmId() != null && v.getAlarmId() == toneId) return true;
                }
            }
        }
        return false;
    }

    /** Checks what the app needs of an event (a stored tone, a parseable fire time); answers the tone. */
    private Tone checkEvent(AlarmEventDto in) {
        Tone tone = in.getAlarmId() == null ? null : tones.get(in.getAlarmId());
        if (tone == null) {
            throw new ApiException(400, "alarmId must name a stored tone, was " + in.getAlarmId());
        }
        String fire = in.getFireDateTimeStringUTC();
        if (fire == null || !FIRE_TIME.matcher(fire).matches()) {
            throw new ApiException(400, "fireDateTimeStringUTC must start yyyy-MM-ddTHH:mm, was " + fire);
        }
        return tone;
    }

    private AlarmEventDto storeNewEvent(AlarmEventDto in, int sender, int target, Tone tone) {
        AlarmEventDto e = copy(in);
        e.setId(nextEventId++);
        e.setSenderPersonId(sender);
        e.setSenderFirstName(person(sender).firstName);
        e.setTargetPersonId(target);
        e.setTargetPersonIds(null);
        e.setAlarmDto(toneDto(tone));
        e.setTriggas(new ArrayList<VeldevexDto>());
        if (sender != target) {
            e.setScheduledDateTime(null);
            e.setPlayedDateTime(null);
        }
        events.put(e.getId(), e);
        return e;
    }

    private AlarmEventDto eventOf(int partyId, int eventId) {
        AlarmEventDto e = events.get(eventId);
        if (e == null || e.getTargetPersonId() != partyId) {
            throw new ApiException(404, "Person " + partyId + " has no event " + eventId);
        }
        return e;
    }

    static int price(int recipients) {
        return PRICE[Math.max(1, Math.min(10, recipients))];
    }

    private void charge(int actor, int recipients, String description) {
        Person p = person(actor);
        int needed = price(recipients);
        if (p.credit < needed) {
            throw new ApiException(402, "Not enough credit: " + needed + " needed, " + p.credit + " held");
        }
        p.credit -= needed;
        CreditTransactionDto t = new CreditTransactionDto();
        t.setPartyId(actor);
        t.setAmount(needed);
        t.setDescription(description);
        ledger.add(t);
    }

    private void addTimeline(int personId, int friendId, TimelineEventType type) {
        TimelineEntry t = new TimelineEntry();
        t.id = nextTimelineId++;
        t.personId = personId;
        t.friendId = friendId;
        t.type = type;
        t.date = System.currentTimeMillis();
        timeline.add(t);
    }

    private AlarmEventDto copy(AlarmEventDto e) {
        return gson.fromJson(gson.toJson(e), AlarmEventDto.class);
    }

    static RestResponseDto status(String status, String message) {
        RestResponseDto r = new RestResponseDto();
        r.setStatus(status);
        r.setMessage(message);
        r.setDeveloperMessage(message);
        return r;
    }

    private void setPassword(Person p, String password) {
        p.salt = randomHex(8);
        p.passwordHash = hash(p.salt, password);
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            return hex(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String trimToNull(String s) {
        return blank(s) ? null : s.trim();
    }

    private static boolean sameEmail(String a, String b) {
        return !blank(a) && !blank(b) && a.trim().toLowerCase(Locale.ROOT).equals(b.trim().toLowerCase(Locale.ROOT));
    }

    /** Digits only; numbers of 9 digits or more match on their last 9 (so +44 7700 900123 = 07700900123). */
    private static boolean sameMobile(String a, String b) {
        if (blank(a) || blank(b)) return false;
        String x = a.replaceAll("\\D", ""), y = b.replaceAll("\\D", "");
        if (x.isEmpty() || y.isEmpty()) return false;
        if (x.length() >= 9 && y.length() >= 9) {
            return x.substring(x.length() - 9).equals(y.substring(y.length() - 9));
        }
        return x.equals(y);
    }

    /**
     * A short WAV (8 kHz, 16-bit mono PCM) made here: `beeps` beeps of `hz` spread over `seconds`.
     */
    static byte[] beepWav(int hz, int beeps, int seconds) {
        int rate = 8000;
        int samples = rate * seconds;
        int dataLen = samples * 2;
        byte[] out = new byte[44 + dataLen];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(out).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLen);
        b.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
        b.putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLen);
        int slot = samples / beeps;            // each beep sounds for the first 60% of its slot
        int on = slot * 6 / 10;
        int ramp = rate / 100;                 // 10 ms fade in and out, so there are no clicks
        for (int i = 0; i < samples; i++) {
            int k = i % slot;
            double v = 0;
            if (k < on) {
                double env = Math.min(1.0, Math.min(k, on - 1 - k) / (double) ramp);
                v = 0.5 * env * Math.sin(2 * Math.PI * hz * i / rate);
            }
            b.putShort((short) Math.round(v * Short.MAX_VALUE));
        }
        return out;
    }
}
