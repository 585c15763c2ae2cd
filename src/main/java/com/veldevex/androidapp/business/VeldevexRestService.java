/*
 * Declares the app's REST calls as a Retrofit interface, which a RestAdapter turns into HTTP
 * requests. Each annotation gives the verb and the path. Segments in braces are filled from the
 * @Path arguments, and @Body objects are serialized by the adapter's converter. A method whose
 * last parameter is a Callback runs asynchronously and reports success or failure to that
 * callback. A method that returns a value runs synchronously and blocks its thread, so it belongs
 * off the Android main thread. Login, registration and password reset use /public paths, and every
 * other call uses a /secure path.
 */
package com.veldevex.androidapp.business;

import com.veldevex.androidapp.business.dtos.AlarmDto;
import com.veldevex.androidapp.business.dtos.AlarmEventDto;
import com.veldevex.androidapp.business.dtos.ContactDto;
import com.veldevex.androidapp.business.dtos.CreditCheckDto;
import com.veldevex.androidapp.business.dtos.CreditTransactionDto;
import com.veldevex.androidapp.business.dtos.FriendGroupDto;
import com.veldevex.androidapp.business.dtos.LoginDto;
import com.veldevex.androidapp.business.dtos.LoginSuccessDto;
import com.veldevex.androidapp.business.dtos.PasswordResetRequestDto;
import com.veldevex.androidapp.business.dtos.RestResponseDto;
import com.veldevex.androidapp.business.dtos.TimelineDto;

import java.util.List;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.mime.TypedFile;

public interface VeldevexRestService {
	
	/**
	 * Unlike the other /secure calls, this path carries no partyId, so only the ContactDto body is
	 * sent.
	 */
	@PUT("/secure/rest/person")
	public void setPerson(@Body ContactDto contactDto, Callback<RestResponseDto> cb);
	
	@POST("/public/rest/forgotPassword")
	public void resetPassword(@Body PasswordResetRequestDto passwordResetRequestDto, Callback<RestResponseDto> cb);
	
	/**
	 * Shares PasswordResetRequestDto with resetPassword, but here the person is named by partyId
	 * in the path.
	 */
	@POST("/secure/rest/person/{partyId}/changePassword")
	public void changePassword(@Path("partyId") Integer partyId, @Body PasswordResetRequestDto passwordResetRequestDto, Callback<RestResponseDto> cb);
	
	/**
	 * The LoginSuccessDto reply reaches the caller only through the callback.
	 */
	@POST("/public/rest/login")
	public void login(@Body LoginDto dto, Callback<LoginSuccessDto> cb);
	
	@POST("/public/rest/person")
	public void register(@Body ContactDto contactDto, Callback<ContactDto> cb);
		
	/**
	 * Blocking form of the contact match; the overload below posts to the same path and delivers
	 * the same list through a callback.
	 */
	@POST("/secure/rest/person/{partyId}/contactmatch")
	public List<ContactDto> matchContacts(@Path("partyId") Integer partyId, @Body List<ContactDto> contacts);
	
	@POST("/secure/rest/person/{partyId}/contactmatch")
	public void matchContacts(@Path("partyId") Integer partyId, @Body List<ContactDto> contacts, Callback<List<ContactDto>> cb);
	
	@GET("/secure/rest/person/{partyId}/friends")
	public void getFriends(@Path("partyId") Integer partyId, Callback<List<ContactDto>> cb);
	
	@GET("/secure/rest/person/{partyId}/friends/group/{groupId}")
	public void getGroupMembers(@Path("partyId") Integer partyId, @Path("groupId") Integer groupId, Callback<List<ContactDto>> cb);
	
	@POST("/secure/rest/person/{partyId}/friend")
	public void addFriend(@Path("partyId") Integer partyId, @Body ContactDto contactDto, Callback<RestResponseDto> cb);
	
	@DELETE("/secure/rest/person/{partyId}/friend/{friendId}")
	public void deleteFriend(@Path("partyId") Integer partyId, @Path("friendId") Integer friendId, Callback<RestResponseDto> cb);
	
	/**
	 * The callback receives the raw Response rather than a converted object, so the caller reads
	 * the image from its body. The PORTRAIT segment is fixed in the path.
	 */
	@GET("/secure/rest/person/{partyId}/picture/PORTRAIT")
	public void getImage(@Path("partyId") Integer partyId, Callback<Response> cb);
	
	@GET("/secure/rest/person/{partyId}")
	public void getPerson(@Path("partyId") Integer partyId, Callback<ContactDto> cb);
	
	@GET("/secure/rest/person/{partyId}/event/{eventId}")
	public void getEvent(@Path("partyId") Integer partyId, @Path("eventId") Integer eventId, Callback<AlarmEventDto> cb);
	
	@GET("/secure/rest/person/{partyId}/events")
	public void getEvents(@Path("partyId") Integer partyId, Callback<List<AlarmEventDto>> cb);
	
	@GET("/secure/rest/person/{partyId}/timeline")
	public void getTimeline(@Path("partyId") Integer partyId, Callback<List<TimelineDto>> cb);
	
	@GET("/secure/rest/person/{partyId}/groups")
	public void getGroups(@Path("partyId") Integer partyId, Callback<List<FriendGroupDto>> cb);
	
	@GET("/secure/rest/person/{partyId}/alarms")
	public void getAlarms(@Path("partyId") Integer partyId, Callback<List<AlarmDto>> cb);
	
	/**
	 * This also yields a raw Response, whereas getAlarms converts its reply into AlarmDto objects.
	 */
	@GET("/secure/rest/person/{partyId}/alarm/{alarmId}")
	public void getAlarm(@Path("partyId") Integer partyId, @Path("alarmId") Integer alarmId, Callback<Response> cb);
	
	@DELETE("/secure/rest/person/{partyId}/alarm/{alarmId}")
	public void deleteAlarm(@Path("partyId") Integer partyId, @Path("alarmId") Integer alarmId, Callback<RestResponseDto> cb);
	
	/**
	 * Blocking overload; it returns the converted Integer directly, and the next method fetches
	 * the same value asynchronously.
	 */
	@GET("/secure/rest/person/{partyId}/credit")
	public Integer getCredit(@Path("partyId") Integer partyId);
	
	@GET("/secure/rest/person/{partyId}/credit")
	public void getCredit(@Path("partyId") Integer partyId, Callback<Integer> cb);
	
	@POST("/secure/rest/person/{partyId}/creditCheck")
	public void checkCredit(@Path("partyId") Integer partyId, @Body CreditCheckDto creditCheckDto, Callback<CreditCheckDto> cb);
	
	/**
	 * Blocking call that posts the event to the triggabomb path and returns the AlarmEventDto from
	 * the reply.
	 */
	@POST("/secure/rest/person/{partyId}/triggabomb")
	public AlarmEventDto sendVeldevex(@Path("partyId") Integer partyId, @Body AlarmEventDto eventDto);
	
	/**
	 * Blocking create; updateEvent sends the same body to the same path with PUT instead of POST.
	 */
	@POST("/secure/rest/person/{partyId}/event")
	public AlarmEventDto createEvent(@Path("partyId") Integer partyId, @Body AlarmEventDto eventDto);
	
	/**
	 * The CREDIT segment is fixed in the path, so this overload and the callback form below only
	 * ever post that transaction kind.
	 */
	@POST("/secure/rest/person/{partyId}/creditTransaction/CREDIT")
	public RestResponseDto addCredit(@Path("partyId") Integer partyId, @Body CreditTransactionDto creditTransactionDto);
		
	@PUT("/secure/rest/person/{partyId}/event")
	public AlarmEventDto updateEvent(@Path("partyId") Integer partyId, @Body AlarmEventDto eventDto);
	
	@POST("/secure/rest/person/{partyId}/event")
	public void createEvent(@Path("partyId") Integer partyId, @Body AlarmEventDto eventDto, Callback<AlarmEventDto> cb);
	
	@POST("/secure/rest/person/{partyId}/creditTransaction/CREDIT")
	public void addCredit(@Path("partyId") Integer partyId, @Body CreditTransactionDto creditTransactionDto, Callback<RestResponseDto> cb);
	
	@POST("/secure/rest/person/{partyId}/group")
	public void createGroup(@Path("partyId") Integer partyId, @Body FriendGroupDto friendGroupDto, Callback<RestResponseDto> cb);
	
	@PUT("/secure/rest/person/{partyId}/event")
	public void updateEvent(@Path("partyId") Integer partyId, @Body AlarmEventDto eventDto, Callback<AlarmEventDto> cb);
	
	/**
	 * These report calls send no body; the partyId and eventId in the path are the whole request.
	 */
	@POST("/secure/rest/person/{partyId}/event/{eventId}/scheduled")
	public void reportEventScheduled(@Path("partyId") Integer partyId, @Path("eventId") Integer eventId, Callback<RestResponseDto> cb);
	
	@POST("/secure/rest/person/{partyId}/event/{eventId}/fired")
	public void reportEventPlayed(@Path("partyId") Integer partyId, @Path("eventId") Integer eventId, Callback<RestResponseDto> cb);
	
	@DELETE("/secure/rest/person/{partyId}/event/{eventId}")
	public void deleteEvent(@Path("partyId") Integer partyId, @Path("eventId") Integer eventId, Callback<RestResponseDto> cb);
	
	/**
	 * The body is a list of friend ids added in one request. The callback receives a list of
	 * ContactDto.
	 */
	@PUT("/secure/rest/person/{partyId}/group/{groupId}")
	public void addFriendToGroup(@Path("partyId") Integer partyId, @Path("groupId") Integer groupId, @Body List<Integer> friendIds, Callback<List<ContactDto>> cb);
	
	@DELETE("/secure/rest/person/{partyId}/group/{groupId}/friend/{friendId}")
	public void removeFriendToGroup(@Path("partyId") Integer partyId, @Path("groupId") Integer groupId, @Path("friendId") Integer friendId, Callback<List<ContactDto>> cb);
	
	@DELETE("/secure/rest/person/{partyId}/group/{groupId}")
	public void deleteGroup(@Path("partyId") Integer partyId, @Path("groupId") Integer groupId, Callback<RestResponseDto> cb);
	
	/**
	 * Multipart upload whose file goes in the part named "file". The name and duration go into
	 * path segments, with duration written through its string form, so 2.5f becomes "2.5".
	 */
	@Multipart
	@POST("/secure/rest/person/{partyId}/alarm/{name}/duration/{duration}")
	public AlarmDto uploadAlarm(@Path("partyId") Integer partyId, @Path("name") String name, @Path("duration") Float duration, @Part("file") TypedFile file);
	
	@Multipart
	@POST("/secure/rest/person/{partyId}/alarm/{name}/duration/{duration}")
	public void uploadAlarm(@Path("partyId") Integer partyId, @Path("name") String name, @Path("duration") Float duration, @Part("file") TypedFile file, Callback<AlarmDto> cb );
	
	/**
	 * Like uploadAlarm but asynchronous; the name is placed after a fixed PORTRAIT segment.
	 */
	@Multipart
	@POST("/secure/rest/person/{partyId}/picture/PORTRAIT/name/{name}")
	public void uploadImage(@Path("partyId") Integer partyId, @Path("name") String name, @Part("file") TypedFile typedFile, Callback<RestResponseDto> cb );
	
	
}
