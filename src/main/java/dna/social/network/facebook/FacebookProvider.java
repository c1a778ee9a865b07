/*
 * Queries the Facebook Graph API over HTTPS for one user's permission flags, likes, profile,
 * friends, subscribers and recent wall posts, and swaps a short-lived access token for a
 * long-lived one. initialize must run first: it fills the static connection manager, shared
 * HttpClient and execution context, and every public fetch begins with isInitialized, which throws
 * until all three are set. Most fetches build an FQL string with a private helper, send it as the
 * q parameter of a GET to /fql, and turn the rows under the response's data array into sets, maps
 * or value objects. A non-200 status goes to throwExceptionDependsOnError, which maps the JSON
 * error body to an application exception, while transport and parse failures become
 * ServiceException or ExternalResourceNotAvailableException tagged with the caller's account id.
 * Each request releases its connection in a finally block so it returns to the shared pool.
 */
package dna.social.network.facebook;

import dna.data.vo.fb.FacebookPostVO;
import dna.data.vo.fb.FacebookUserProfileVO;
import dna.play.util.exceptions.ForbiddenException;
import dna.play.util.exceptions.ServiceException;
import dna.play.util.exceptions.SocialNetworkException;
import dna.play.util.exceptions.internal.ExternalResourceNotAvailableException;
import dna.play.util.exceptions.internal.SessionHasExpiredException;
import dna.play.util.identity.Token;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import play.Logger;

import scala.concurrent.ExecutionContext;

/**
 * Every field and method is static, so one configured client and pool is shared by all callers in
 * the process.
 */
public class FacebookProvider
{    
    /**
     * Pool behind httpClient, created in initialize with a per-host cap; concurrent callers reuse
     * up to that many connections to the Graph host and wait for a free one beyond it.
     */
    private static MultiThreadedHttpConnectionManager multiThreadedHttpConnectionManager = null;
    /**
     * One client shared by all threads; each request builds its own GetMethod, so no per-request
     * state is kept here.
     */
    private static HttpClient httpClient = null;
    
    /**
     * Kept only so callers can fetch it through getExecutionContext; no request method here runs
     * work on it.
     */
    private static ExecutionContext executionContext = null;
    
    /**
     * Graph field names requested by both subscriber fetches; they differ from the FQL columns (id
     * vs uid, gender vs sex, picture vs pic), which is why those rows go through
     * createFromGraphJSON.
     */
    private static final String FACEBOOK_USER_PROFILE_FIELDS = "id,name,locale,gender,email,picture";    
    
    /**
     * Guard called at the start of every request method and by tearDown; it throws
     * ServiceException, with no account id, while any of the three static fields is still null,
     * that is, before initialize has run.
     */
    public static void isInitialized()
    {        
        if(executionContext == null || multiThreadedHttpConnectionManager == null || httpClient == null)
        {
            throw new ServiceException("FacebookProvider has not been initialized correctly", null);
        }
    }
    /**
     * Builds a new pool and client and stores the context; calling it again replaces all three.
     * The cap bounds simultaneous connections per host, e.g. a value of 20 allows at most 20 Graph
     * requests in flight at once.
     */
    public static void initialize(int maxConnectionPerHost, ExecutionContext context)
    {        
        Logger.info("Initialize FacebookProvider with maxConnectionPerHost : "+maxConnectionPerHost);
        
        multiThreadedHttpConnectionManager = new MultiThreadedHttpConnectionManager();
        
        executionContext = context;
        
        multiThreadedHttpConnectionManager.setMaxConnectionsPerHost(maxConnectionPerHost);
        httpClient = new HttpClient(multiThreadedHttpConnectionManager);        
    }    
    
    /**
     * Only logs and checks that initialize ran, throwing ServiceException otherwise; the static
     * fields are left set, so requests keep working after this call.
     */
    public static void tearDown()
    {
        Logger.info("FacebookProvider tearDown");
        isInitialized();
    }
    
        
    /**
     * 
     * @param permissions
     *          Permissions to check
     * @return
     *          String that represents query string for permissions status
     */
    private static String fqlQueryFetchPermissionsStatus(List<String> permissions)
    {
        // Adds a comma after each name and then removes the last one; for ["email","user_likes"]
        // the builder holds "email,user_likes," with the final comma at index 16, giving "SELECT
        // email,user_likes from permissions where uid = me()".
        StringBuilder permissionStringBuilder = new StringBuilder();
        for(String eachPermission : permissions)
        {
            // Each name becomes a column of the permissions table, so it must be a valid column
            // name.
            permissionStringBuilder.append(eachPermission);
            permissionStringBuilder.append(",");
        }
        
        // With an empty list there is no comma, lastIndexOf returns -1 and deleteCharAt throws
        // StringIndexOutOfBoundsException, so callers must pass at least one permission.
        int indexOfLastComma = permissionStringBuilder.lastIndexOf(",");
        String permissionString = permissionStringBuilder.deleteCharAt(indexOfLastComma).toString();
        return "SELECT " + permissionString + " from permissions where uid = me()";
    }
        
    /**
     * Returns query string to fetch user's likes
     * @return 
     *          String that represents query string for user's likes
     */
    private static String fqlQueryFetchAllLikesByAccessToken()
    {
       // The LIMIT caps one call at 500 liked object ids; the caller does not page for more.
       return "SELECT object_id FROM like WHERE user_id = me() LIMIT 500";     
    }

    /**
     * Returns query string to fetch user's profile
     * 
     * @return 
     *          String that represents query string for users profile
     */
    private static String fqlQueryFetchUserProfileByAccessToken()
    {
        // me() resolves to the owner of the access token sent with the request, so this selects at
        // most one row.
        return "SELECT uid, name, locale, email, pic, sex, friend_count FROM user WHERE uid = me()";
    }
    
    /**
     * Returns query string to fetch user's profile by UserId
     * 
     * @param userId
     * @return 
     *          String that represents query string for users profile
     */
    private static String fqlQueryFetchUserProfileByUserId(String userId)
    {
        // userId is appended unquoted as the uid value, so it must form a valid FQL value on its
        // own, such as a numeric id.
        return "SELECT uid, name, locale, email, pic, sex, friend_count FROM user WHERE uid = " + userId;
    }
    
    /**
     * Returns query string to fetch users friends
     * 
     * @return 
     *          String that represents query string for users friends
     */
    private static String fqlQueryFetchAllFriendsByAccessToken()
    {
        // The subquery collects uid2 from each friend row whose uid1 is the token owner, and the
        // outer select uses the same columns as the profile queries so each row parses with
        // createFromFqlJSON.
        return "SELECT uid, name, locale, email, pic, sex, friend_count FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1=me())";
    }
    
    /**
     * Returns query string to fetch users posts from OWN wall
     * 
     * @param allAfterDaysAgo
     *          Get all posts after number of days ago
     * @return 
     *          String that represents query string for users posts
     */
    private static String fqlQueryFetchPostsFromOwnWall(int allAfterDaysAgo)
    {
        // The cutoff is now minus the given days, divided down from milliseconds to whole seconds
        // because created_time is compared in Unix seconds; for 90 days the value is about
        // 7,776,000 below the current second count.
        DateTime cutOff = DateTime.now().minusDays(allAfterDaysAgo);                
        long unixTimeInSeconds = cutOff.getMillis()/1000;
               
        // Requiring source_id and actor_id both to be me() keeps only posts the user wrote on
        // their own wall; at most 500 rows come back.
        String finalQuery = "SELECT post_id, message, likes.count, comments.count, comments.comment_list FROM stream WHERE "
                + "source_id = me() AND actor_id=me() AND created_time > " 
                + unixTimeInSeconds 
                + " LIMIT 500";
        
        return finalQuery;
    }
    
    /**
     * 
     * @param friendFacebookId
     *          FacebookId
     * @param allAfterDaysAgo
     *          Get all posts after number of days ago
     * @return 
     *          String that represents query string for users posts
     */
    private static String fqlQueryFetchPostsFromFriendWall(String friendFacebookId, int allAfterDaysAgo)
    {
        // Same cutoff arithmetic as fqlQueryFetchPostsFromOwnWall, in Unix seconds.
        DateTime cutOff = DateTime.now().minusDays(allAfterDaysAgo);                
        long unixTimeInSeconds = cutOff.getMillis()/1000;
               
        // The friend id fills both source_id and actor_id unquoted, so only posts that user wrote
        // on their own wall are selected.
        String finalQuery = "SELECT post_id, message, likes.count, comments.count, comments.comment_list FROM stream WHERE "
                + "source_id = " + friendFacebookId + " AND actor_id= " + friendFacebookId + " AND created_time > " 
                + unixTimeInSeconds 
                + " LIMIT 500";
        
        return finalQuery;
    }
    
    
    /**
     * 
     * @param fbAccessToken
     *          FacebookAccessToken
     * @param permissions
     *          Permissions to return value for
     * @param at
     *          AssetIdentity implicitly
     * @return 
     *          Map where permission name is a key and boolean value showing permission status
     */
    public static Map<String, Boolean> checkPermissionsStatusByAccessToken(String fbAccessToken, List<String> permissions, Token at)
    {
        // Builds a map with one entry per distinct requested permission from the single row the
        // permissions query returns.
        isInitialized();
        // URL comes from the FbConstants scheme and host plus /fql; the token and the query travel
        // as query-string pairs, which GetMethod URL-encodes.
        GetMethod getMethod = new GetMethod(FbConstants.HTTPS_SCHEMA.asString() + "://"
                            + FbConstants.FACEBOOK_GRAPH_HOST.asString() + "/fql");
        getMethod.setQueryString(new NameValuePair[] {
            new NameValuePair("access_token", fbAccessToken),
            new NameValuePair("q", fqlQueryFetchPermissionsStatus(permissions))});
        
        try
        {
            int statusCode = httpClient.executeMethod(getMethod);      
            // Any non-200 status is read as a JSON error body; throwExceptionDependsOnError never
            // returns normally, so the parsing below only runs on 200. A body that is not JSON
            // fails in the JSONObject constructor and surfaces as ServiceException.
            if (statusCode != HttpStatus.SC_OK)
            {
                JSONObject object = new JSONObject(getMethod.getResponseBodyAsString());   
                throwExceptionDependsOnError(object, at);         
            }
        //Parse result
            JSONObject object = new JSONObject(getMethod.getResponseBodyAsString());      
            JSONArray jsonMainArr = object.getJSONArray("data");
            Map<String, Boolean> resultMap = new HashMap<String, Boolean>();
            // The query concerns one user, so more than one row is rejected; an empty data array
            // makes getJSONObject(0) throw JSONException, also reported as ServiceException.
            if(jsonMainArr.length() > 1)
            {
                throw new ServiceException("Cannot parse Facebook fql response : " + object.toString(), at.getAccountId());
            }
            JSONObject childJSONObject = jsonMainArr.getJSONObject(0);
            for(String eachPermission : permissions)
            {
                // Every requested name gets a value: 0 maps to false, any other integer to true,
                // and a column absent from the row to false. For a row {"email":1,"user_likes":0}
                // and names ["email","user_likes","publish_actions"] the map is email=true,
                // user_likes=false, publish_actions=false; repeated names collapse into one key.
                if(childJSONObject.has(eachPermission))
                {
                      // getInt throws JSONException for a value that is not numeric, which ends
                      // the whole call as ServiceException.
                      int perm = childJSONObject.getInt(eachPermission);
                      if(perm == 0)
                      {
                          resultMap.put(eachPermission, Boolean.FALSE);
                      }
                      else
                      {
                          resultMap.put(eachPermission, Boolean.TRUE);
                      }
                }
                else
                {
                    resultMap.put(eachPermission, Boolean.FALSE);
                }                    
            }
            return resultMap;
        }
        catch(JSONException jsone)
        {
            throw new ServiceException("Cannot parse Facebook fql response", jsone, at.getAccountId());
        }
        catch(HttpException httpe)
        {
            throw new ExternalResourceNotAvailableException("Error in Connecting to FB", httpe, at.getAccountId());
        }
        catch(IOException ioe)
        {
            throw new ServiceException("Error in Connecting to FB", ioe, at.getAccountId());
        }
        finally
        {
            // Hands the connection back to the pool on every exit path, including thrown
            // exceptions; if it were skipped the per-host cap would run out and later requests
            // would wait.
            getMethod.releaseConnection();
        }
    }  
    
    /**
     * 
     * @param fbAccessToken
     *          FacebookAccessToken
     * @param at
     *          AssetIdentity implicitly
     * @return
     *          Set of FBobjectIds representing objects user has liked
     */
    public static Set<String> fetchUserAllUserLikesByAccessToken(String fbAccessToken, Token at)
    {
        // Collects the ids of objects the token owner has liked, using the 500-row FQL query.
        isInitialized();
        GetMethod getMethod = new GetMethod(FbConstants.HTTPS_SCHEMA.asString() + "://"
                            + FbConstants.FACEBOOK_GRAPH_HOST.asString() + "/fql");
        getMethod.setQueryString(new NameValuePair[] {
            new NameValuePair("access_token", fbAccessToken),
            new NameValuePair("q", fqlQueryFetchAllLikesByAccessToken())});
        
        try
        {
            int statusCode = httpClient.executeMethod(getMethod);      
            // Same error routing as the other FQL fetches: throwExceptionDependsOnError always
            // throws, so control reaches the parsing only on 200.
            if (statusCode != HttpStatus.SC_OK)
            {
                JSONObject object = new JSONObject(getMethod.getResponseBodyAsString());   
                throwExceptionDependsOnError(object, at);         
            }
        //Parse result
            JSONObject object = new JSONObject(getMethod.getResponseBodyAsString());      
            JSONArray jsonMainArr = object.getJSONArray("data");
            // A set, so an id appearing in several rows is kept once; order is not preserved.
            Set<String> allLikes = new HashSet<String>();
            for (int i = 0; i < jsonMainArr.length(); i++) 
            {
                JSONObject childJSONObject = jsonMainArr.getJSONObject(i);            
                // Rows lacking object_id, or holding an empty string there, are skipped; an empty
                // data array yields an empty set.
                if(childJSONObject.has("object_id") && !childJSONObject.getString("object_id").isEmpty())
                {
                    allLikes.add(childJSONObject.getString("object_id"));
                }
            }
            return allLikes;
        }
        catch(JSONException jsone)
        {
            throw new ServiceException("Cannot parse Facebook fql response", jsone, at.getAccountId());
        }
        catch(HttpException httpe)
        {
            throw new ExternalResourceNotAvailableException("Error in Connecting to FB", httpe, at.getAccountId());
        }
        catch(IOException ioe)
        {
            throw new ServiceException("Error in Connecting to FB", ioe, at.getAccountId());
        }
        finally
        {
            getMethod.releaseConnection();
        }
      
    }

    /**
     * Not implemented yet.
     * 
     * @param fbAccessToken
     *          FacebookAccessToken
     * @param at
     *          AssetIdentity implicitly
     * @return
     *          always null
     */
    private static Set<String> fetchUserAllUserLikesByUserId(String fbAccessToken, Token at)
    {
        //TODO implement
        return null;
    }
    
    /**
     * 
     * @param fbAccessToken
     *          FacebookAccessToken
     * @param at
     *          AssetIdentity implicitly
     * @return
     *          FacebookUserProfileVO
     */
    public static FacebookUserProfileVO fetchUserProfileByAccessToken(String fbAccessToken, Token at)
    {
        // Loads the token owner's profile and requires the FQL result to contain exactly one row.
        isInitialized();
        GetMethod getMethod = new GetMethod(FbConstants.HTTPS_SCHEMA.asString() + "://"
                            + FbConstants.FACEBOOK_GRAPH_HOST.asString() + "/fql");
        getMethod.setQueryString(new NameValuePair[] {
            new NameValuePair("access_token", fbAccessToken),
            new NameValuePair("q", fqlQueryFetchUserProfileByAccessToken())});
        
        try
        {
            // On a non-200 status the error body decides the exception: an expired session, a
            // forbidden token or a generic social-network failure.
            int statusCode = httpClient.executeMethod(getMethod);      
            if (statusCode != HttpStatus.SC_OK)
            {
                JSONObject object = new JSONObject(getMethod.getResponseBodyAsString());
                throwExceptionDependsOnError(object, at);                
            }
            //Parse result
            JSONObject object = new JSONObject(getMethod.getResponseBodyAsString());      
            JSONArray jsonMainArr = object.getJSONArray("data");
            List<FacebookUserProfileVO> profileList = new ArrayList<FacebookUserProfileVO>();
            // Each row is converted back to text and parsed by createFromFqlJSON, which expects
            // the FQL column names uid, pic and sex.
            for (int i = 0; i < jsonMainArr.length(); i++) 
            {
                JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
                FacebookUserProfileVO userProfile = FacebookUserProfileVO.createFromFqlJSON(childJSONObject.toString(), at);
                profileList.add(userProfile);
            } 
            // Only a single row is accepted; zero rows or several raise SocialNetworkException
            // carrying the raw response body for diagnosis.
            if(profileList.isEmpty() || profileList.size() != 1)
            {
                throw new SocialNetworkException("Can not parse user profile : response : " + getMethod.getResponseBodyAsString(), at.getAccountId());
            }
            return profileList.get(0);
        }
        catch(HttpException httpe)
        {
            throw new ExternalResourceNotAvailableException("Error in Connecting to FB", httpe, at.getAccountId());
        }
        catch(IOException ioe)
        {
            throw new ServiceException("Error in Connecting to FB", ioe, at.getAccountId());
        }
        catch(JSONException jsone)
        {
            throw new ServiceException("Cannot parse Facebook profile response", jsone, at.getAccountId());
        }
        finally
        {
            getMethod.releaseConnection();
        }        
    }
    
    /**
     * 
     * @param facebookUserId
     *          Facebook userId
     * @param fbAccessToken
     *          FacebookAccessToken
     * @param at
     *          AssetIdentity implicitly
     * @return
     *          FacebookUserProfileVO
     */
    public static FacebookUserProfileVO fetchUserProfileByFacebookId(String facebookUserId, String fbAccessToken, Token at)
    {
        // Same flow as fetchUserProfileByAccessToken, but the row is chosen by the given id while
        // the access token authorizes the request.
        isInitialized();
        GetMethod getMethod = new GetMethod(FbConstants.HTTPS_SCHEMA.asString() + "://"
                            + FbConstants.FACEBOOK_GRAPH_HOST.asString() + "/fql");
        getMethod.setQueryString(new NameValuePair[] {
            new NameValuePair("access_token", fbAccessToken),
            new NameValuePair("q", fqlQueryFetchUserProfileByUserId(facebookUserId))});
        
        try
        {
            int statusCode = httpClient.executeMethod(getMethod);      
            if (statusCode != HttpStatus.SC_OK)
            {
                JSONObject object = new JSONObject(getMethod.getResponseBodyAsString());
                throwExceptionDependsOnError(object, at);
            }
        //Parse result
            JSONObject object = new JSONObject(getMethod.getResponseBodyAsString());      
            JSONArray jsonMainArr = object.getJSONArray("data");
            List<FacebookUserProfileVO> profileList = new ArrayList<FacebookUserProfileVO>();
            for (int i = 0; i < jsonMainArr.length(); i++) 
            {
                JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
                FacebookUserProfileVO userProfile = FacebookUserProfileVO.createFromFqlJSON(childJSONObject.toString(), at);
                profileList.add(userProfile);
            } 
            // Zero or several rows for the given id raise SocialNetworkException with the raw
            // body, so callers get either one profile or an exception.
            if(profileList.isEmpty() || profileList.size() != 1)
            {
                throw new SocialNetworkException("Can not parse user profile : response : " + getMethod.getResponseBodyAsString(), at.getAccountId());
            }
            return profileList.get(0);
        }
        catch(HttpException httpe)
        {
            throw new ExternalResourceNotAvailableException("Error in Connecting to FB", httpe, at.getAccountId());
        }
        catch(IOException ioe)
        {
            throw new ServiceException("Error in Connecting to FB", ioe, at.getAccountId());
        }
        catch(JSONException jsone)
        {
            throw new ServiceException("Cannot parse Facebook profile response", jsone, at.getAccountId());
        }
        finally
        {
            getMethod.releaseConnection();
        }
            
    }  
    
    
    /**
     * NOT using APP token
     * @param fbAccessToken
     *          FacebookAccessToken
     * @param at
     *          AssetIdentity implicitly
     * @return
     *          List<FacebookPostVO>
     */
    public static List<FacebookPostVO> fetchUserPostsFromOwnWallByAccessToken(String fbAccessToken, Token at)
    {
        // Returns the token owner's own-wall posts from the last 90 days, at most 500 of them.
        isInitialized();
        GetMethod getMethod = new GetMethod(FbConstants.HTTPS_SCHEMA.asString() + "://"
                            + FbConstants.FACEBOOK_GRAPH_HOST.asString() + "/fql");
        getMethod.setQueryString(new NameValuePair[] {
            new NameValuePair("access_token", fbAccessToken),
            new NameValuePair("q", fqlQueryFetchPostsFromOwnWall(90))});
        
        try
        {
                int statusCode = httpClient.executeMethod(getMethod);      
                if (statusCode != HttpStatus.SC_OK)
                {
                    JSONObject object = new JSONObject(getMethod.getResponseBodyAsString()); 
                    throwExceptionDependsOnError(object, at);
                }
                //Parse result
                JSONObject object = new JSONObject(getMethod.getResponseBodyAsString());      
                JSONArray jsonMainArr = object.getJSONArray("data");
                List<FacebookPostVO> postList = new ArrayList<FacebookPostVO>();
                // Each data row is turned back into text and given to
                // FacebookPostVO.createFromJSON; the list keeps response order and is empty when
                // nothing matches.
                for (int i = 0; i < jsonMainArr.length(); i++) 
                {
                    JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
                    FacebookPostVO postVO = FacebookPostVO.createFromJSON(childJSONObject.toString(), at);
                    postList.add(postVO);                               
                }
                return postList;
            }
            catch(JSONException jsone)
            {
                throw new ServiceException("Cannot parse Facebook fql response", jsone, at.getAccountId());
            }
            catch(HttpException httpe)
            {
                throw new ExternalResourceNotAvailableException("Error in Connecting to FB", httpe, at.getAccountId());
            }
            catch(IOException ioe)
            {
                throw new ServiceException("Error in Connecting to FB", ioe, at.getAccountId());
            }
            finally
            {
                getMethod.releaseConnection();
            }
    }

    /**
     * NOT using APP token
     * 
     * @param facebookUserId
     *          Facebook userId
     * @param fbAccessToken
     *          FacebookAccessToken
     * @param at
     *          AssetIdentity implicitly
     * @return
     *          List<FacebookPostVO>
     */
    public static List<FacebookPostVO> fetchUserPostsFromFriendWallByFacebookId(String facebookUserId, String fbAccessToken, Token at)
    {
        // Returns posts the given user wrote on their own wall within the last 90 days, using the
        // caller's access token.
        isInitialized();
        GetMethod getMethod = new GetMethod(FbConstants.HTTPS_SCHEMA.asString() + "://"
                            + FbConstants.FACEBOOK_GRAPH_HOST.asString() + "/fql");
        getMethod.setQueryString(new NameValuePair[] {
            new NameValuePair("access_token", fbAccessToken),
            new NameValuePair("q", fqlQueryFetchPostsFromFriendWall(facebookUserId, 90))});
        
        try
        {
            int statusCode = httpClient.executeMethod(getMethod);      
            if (statusCode != HttpStatus.SC_OK)
            {
                JSONObject object = new JSONObject(getMethod.getResponseBodyAsString());
                throwExceptionDependsOnError(object, at);
            }
            //Parse result
            JSONObject object = new JSONObject(getMethod.getResponseBodyAsString());      
            JSONArray jsonMainArr = object.getJSONArray("data");
            List<FacebookPostVO> postList = new ArrayList<FacebookPostVO>();
            // Conversion matches the own-wall fetch, one FacebookPostVO per row in response order.
            for (int i = 0; i < jsonMainArr.length(); i++) 
            {
                JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
                FacebookPostVO postVO = FacebookPostVO.createFromJSON(childJSONObject.toString(), at);
                postList.add(postVO);                               
            }
            return postList;
        }
        catch(JSONException jsone)
        {
            throw new ServiceException("Cannot parse Facebook fql response", jsone, at.getAccountId());
        }
        catch(HttpException httpe)
        {
            throw new ExternalResourceNotAvailableException("Error in Connecting to FB", httpe, at.getAccountId());
        }
        catch(IOException ioe)
        {
            throw new ServiceException("Error in Connecting to FB", ioe, at.getAccountId());
        }
        finally
        {
            getMethod.releaseConnection();
        }
            
    } 
    
    /**
     * 
     * @param fbAccessToken
     *          FacebookAccessToken
     * @param at
     *          AssetIdentity implicitly
     * @return
     *          List<FacebookUserProfileVO>
     */
    public static List<FacebookUserProfileVO> fetchUserSubscribersByAccessToken(String fbAccessToken, Token at)
    {
        isInitialized();
        // Uses the Graph endpoint instead of FQL; me in the path resolves to the token owner, and
        // the field list appears both in the URL and as a query-string pair.
        GetMethod getMethod = new GetMethod(FbConstants.HTTPS_SCHEMA.asString() + "://"
                            + FbConstants.FACEBOOK_GRAPH_HOST.asString() + "/me/subscribers?fields=" + FACEBOOK_USER_PROFILE_FIELDS);
        getMethod.setQueryString(new NameValuePair[] {
            new NameValuePair("access_token", fbAccessToken),
            new NameValuePair("fields",FACEBOOK_USER_PROFILE_FIELDS)
        });
        
        try
        {
            int statusCode = httpClient.executeMethod(getMethod);      
            if (statusCode != HttpStatus.SC_OK)
            {
                JSONObject object = new JSONObject(getMethod.getResponseBodyAsString()); 
                throwExceptionDependsOnError(object, at);                
            }
            //Parse result
            JSONObject object = new JSONObject(getMethod.getResponseBodyAsString());      
            // Only the data array of this one response is read; no further pages are requested, so
            // the list holds just the first page of subscribers.
            JSONArray jsonMainArr = object.getJSONArray("data");
            List<FacebookUserProfileVO> subscriberList = new ArrayList<FacebookUserProfileVO>();
            for (int i = 0; i < jsonMainArr.length(); i++) 
            {
                JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
                // Graph rows carry id, gender and picture rather than the FQL uid, sex and pic,
                // hence createFromGraphJSON.
                FacebookUserProfileVO userProfile = FacebookUserProfileVO.createFromGraphJSON(childJSONObject.toString(), at);
                subscriberList.add(userProfile);
            } 
            return subscriberList;
        }
        catch(JSONException jsone)
        {
            throw new ServiceException("Cannot parse Facebook fql response", jsone, at.getAccountId());
        }
        catch(HttpException httpe)
        {
            throw new ExternalResourceNotAvailableException("Error in Connecting to FB", httpe, at.getAccountId());
        }
        catch(IOException ioe)
        {
            throw new ServiceException("Error in Connecting to FB", ioe, at.getAccountId());
        }
        finally
        {
            getMethod.releaseConnection();
        }
        
    }
    
    /**
     * 
     * @param facebookUserId
     *          FacebookUserId
     * @param fbAccessToken
     *          FacebookAccessToken
     * @param at
     *          AssetIdentity implicitly
     * @return
     *          List<FacebookUserProfileVO>
     */
    public static List<FacebookUserProfileVO> fetchUserSubscribersByFacebookId(String facebookUserId, String fbAccessToken, Token at)
    {
        isInitialized();
        // The given id becomes a path segment without encoding, so it must consist of characters
        // valid in a URL path, such as a numeric id.
        GetMethod getMethod = new GetMethod(FbConstants.HTTPS_SCHEMA.asString() + "://"
                            + FbConstants.FACEBOOK_GRAPH_HOST.asString() + "/" + facebookUserId + "/subscribers?fields=" + FACEBOOK_USER_PROFILE_FIELDS);
        getMethod.setQueryString(new NameValuePair[] {
            new NameValuePair("access_token", fbAccessToken),
            new NameValuePair("fields",FACEBOOK_USER_PROFILE_FIELDS)
        });
        
        try
        {
            int statusCode = httpClient.executeMethod(getMethod);      
            if (statusCode != HttpStatus.SC_OK)
            {
                JSONObject object = new JSONObject(getMethod.getResponseBodyAsString()); 
                
                   throwExceptionDependsOnError(object, at);                
           
            } 
            //Parse result
            JSONObject object = new JSONObject(getMethod.getResponseBodyAsString());      
            JSONArray jsonMainArr = object.getJSONArray("data");
            List<FacebookUserProfileVO> subscriberList = new ArrayList<FacebookUserProfileVO>();
            // Same per-row Graph conversion as fetchUserSubscribersByAccessToken; an empty data
            // array yields an empty list.
            for (int i = 0; i < jsonMainArr.length(); i++) 
            {
                JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
                FacebookUserProfileVO userProfile = FacebookUserProfileVO.createFromGraphJSON(childJSONObject.toString(), at);
                subscriberList.add(userProfile);
            } 
            return subscriberList;
        }
        catch(JSONException jsone)
        {
            throw new ServiceException("Cannot parse Facebook fql response", jsone, at.getAccountId());
        }
        catch(HttpException httpe)
        {
            throw new ExternalResourceNotAvailableException("Error in Connecting to FB", httpe, at.getAccountId());
        }
        catch(IOException ioe)
        {
            throw new ServiceException("Error in Connecting to FB", ioe, at.getAccountId());
        }
        finally
        {
            getMethod.releaseConnection();
        }
    } 
    
    /**
     * 
     * @param fbAccessToken
     *          FacebookAccessToken
     * @param at
     *          AssetIdentity implicitly
     * @return
     *          List<FacebookUserProfileVO>
     */
    public static List<FacebookUserProfileVO> fetchUserFriendsByAccessToken(String fbAccessToken, Token at)
    {
        // Fetches the token owner's friends with the FQL friend subquery, one profile per row.
        isInitialized();
        GetMethod getMethod = new GetMethod(FbConstants.HTTPS_SCHEMA.asString() + "://"
                            + FbConstants.FACEBOOK_GRAPH_HOST.asString() + "/fql");
        getMethod.setQueryString(new NameValuePair[] {
            new NameValuePair("access_token", fbAccessToken),
            new NameValuePair("q", fqlQueryFetchAllFriendsByAccessToken())
        });
        
        try
        {
            int statusCode = httpClient.executeMethod(getMethod);      
            if (statusCode != HttpStatus.SC_OK)
            {
                JSONObject object = new JSONObject(getMethod.getResponseBodyAsString()); 
                throwExceptionDependsOnError(object, at);  
            }
            //Parse result
            JSONObject object = new JSONObject(getMethod.getResponseBodyAsString());      
            JSONArray jsonMainArr = object.getJSONArray("data");
            List<FacebookUserProfileVO> friendList = new ArrayList<FacebookUserProfileVO>();
            // Friend rows share the profile query's columns, so createFromFqlJSON parses them; the
            // list keeps response order.
            for (int i = 0; i < jsonMainArr.length(); i++) 
            {
                JSONObject childJSONObject = jsonMainArr.getJSONObject(i);
                FacebookUserProfileVO userProfile = FacebookUserProfileVO.createFromFqlJSON(childJSONObject.toString(), at);
                friendList.add(userProfile);
            } 
            return friendList;
        }
        catch(JSONException jsone)
        {
            throw new ServiceException("Cannot parse Facebook fql response", jsone, at.getAccountId());
        }
        catch(HttpException httpe)
        {
            throw new ExternalResourceNotAvailableException("Error in Connecting to FB", httpe, at.getAccountId());
        }
        catch(IOException ioe)
        {
            throw new ServiceException("Error in Connecting to FB", ioe, at.getAccountId());
        }
        finally
        {
            getMethod.releaseConnection();
        }
    }
    
    /**
     * Not implemented yet.
     * 
     * @param facebookUserId
     *          FacebookUserId
     * @param fbAccessToken
     *          FacebookAccessToken
     * @param at
     *          AssetIdentity implicitly
     * @return
     *          always null
     */
    private static List<FacebookUserProfileVO> fetchUserFriendsByFacebookId(String facebookUserId, String fbAccessToken, Token at)
    {
        //TODO implement
        return null;
    }
    
    /**
     * Return Map where access_token is a key, expires is a value
     * 
     * @param sourceShortLivedToken
     *          Short-lived access token to exchange
     * @param at
     *          AssetIdentity implicitly
     * @return
     *          Map with the long-lived access token and its expiry
     */
    public static Map<String, String> extendFacebookAccessToken(String sourceShortLivedToken, Token at)
    {    
        // Exchanges a short-lived token for a long-lived one and returns a map with exactly the
        // keys access_token and expires.
        isInitialized();
        // The token endpoint path comes from FbConstants; the query sends the exchange grant type,
        // the application id and secret, and the short-lived token.
        GetMethod getMethod = new GetMethod(FbConstants.HTTPS_SCHEMA.asString() + "://"
                            + FbConstants.FACEBOOK_GRAPH_HOST.asString() + FbConstants.FACEBOOK_TOCKEN_PATH.asString());
        getMethod.setQueryString(new NameValuePair[] {
            new NameValuePair(FbConstants.PARAM_GRANT_TYPE.asString(), FbConstants.PARAM_FB_EXCHANGE_TOKEN.asString()),
            new NameValuePair(FbConstants.PARAM_CLIENT_ID.asString(), FbConstants.APPLICATION_ID.asString()),
            new NameValuePair(FbConstants.PARAM_CLIENT_SECRET.asString(), FbConstants.APPLICATION_SECRET.asString()),
            new NameValuePair(FbConstants.PARAM_FB_EXCHANGE_TOKEN.asString(), sourceShortLivedToken)});        
               
        try
        {            
            int statusCode = httpClient.executeMethod(getMethod);      
            // Here a non-200 status is not decoded as JSON: the status code and raw body go
            // straight into a SocialNetworkException.
            if (statusCode != HttpStatus.SC_OK)
            {                  
                throw new SocialNetworkException("Facebook request returned error status code : " + statusCode + " response : " + getMethod.getResponseBodyAsString(), at.getAccountId());                           
            }
            String response = getMethod.getResponseBodyAsString();
            // The body is read as form-encoded pairs; e.g. "access_token=abc&expires=5183999"
            // splits into two parts and yields access_token=abc and expires=5183999. No URL
            // decoding is applied to the values.
            String[] responseArray = response.split("&");

            // Fewer than two parts means a field is missing; a JSON body containing no "&" arrives
            // as one part and is rejected here.
            if(responseArray.length < 2)
            {
                throw new SocialNetworkException("Facebook request returned response in wrong format : " + response, at.getAccountId());
            }
            Map<String, String> result = new HashMap<String,String>();
            // Parts with other names are ignored, and if a name repeats the later value wins; the
            // prefixes passed to replaceFirst contain no regex metacharacters, so they match
            // literally.
            for(String eachString : responseArray)
            {
                if(eachString.startsWith("access_token="))
                {
                    result.put("access_token", eachString.replaceFirst("access_token=", ""));
                }
                else if(eachString.startsWith("expires="))
                {
                    result.put("expires", eachString.replaceFirst("expires=", ""));
                }   
            }
            // Both keys are required even when the body had two or more parts, e.g. "a=1&b=2"
            // passes the length check but fails here.
            if(result.get("access_token") == null || result.get("expires") == null)
            {
                throw new SocialNetworkException("Facebook request returned response in wrong format : " + response, at.getAccountId());
            }
            return result;
        }
        catch(HttpException httpe)
        {
            throw new ExternalResourceNotAvailableException("Error in Connecting to FB", httpe, at.getAccountId());
        }
        catch(IOException ioe)
        {
            throw new ServiceException("Error in Connecting to FB", ioe, at.getAccountId());
        }
        finally
        {
            getMethod.releaseConnection();
        }
        
      
    }
    
    /**
     * Returns whatever initialize stored, without calling isInitialized, so it is null before
     * initialize runs.
     */
    public static ExecutionContext getExecutionContext()
    {
        return executionContext;
    }

    /**
     * Never returns normally, which callers rely on to skip parsing after a non-200 status. code
     * 190 with error_subcode 463 yields SessionHasExpiredException, code 190 with any other or no
     * subcode yields ForbiddenException, any other code yields SocialNetworkException, and a
     * JSONException from reading these fields becomes ServiceException.
     */
    public static void throwExceptionDependsOnError(JSONObject object, Token at) {
        try {
            if (object.has("error")) {
                JSONObject errorObject = object.getJSONObject("error");
                if (errorObject.has("code")) {
                    // getInt throws JSONException when the code is not numeric, which the catch
                    // below turns into ServiceException.
                    int code = errorObject.getInt("code");
                    // 190: invalid access token or missing permission, 463: session expired
                    if (code == 190) {
                        if (errorObject.has("error_subcode")) {
                            int subcode = errorObject.getInt("error_subcode");
                            if (subcode == 463) {
                                throw new SessionHasExpiredException("Session has expired", at.getAccountId());
                            } else {
                                // The error value is appended to the message so the caller sees
                                // Facebook's own description, e.g. its message and type.
                                throw new ForbiddenException("Facebook communication failed." + object.getString("error"),
                                        at.getAccountId());
                            }
                        } else {
                            throw new ForbiddenException("Facebook communication failed." + object.getString("error"),
                                    at.getAccountId());
                        }
                    } else {
                        throw new SocialNetworkException(
                                "Facebook request returned response in wrong format : " + object.toString(), at.getAccountId());
                    }
                }
            }
            // Reached when the body has no error key or the error has no code, e.g.
            // {"error":{"message":"x"}}, so every path ends in an exception.
            throw new SocialNetworkException("Facebook request returned response in wrong format : " + object.toString(), at.getAccountId());
        } catch (JSONException jsone) {
            throw new ServiceException("Cannot parse Facebook fql response", jsone, at.getAccountId());
        }

    } 
    
}
