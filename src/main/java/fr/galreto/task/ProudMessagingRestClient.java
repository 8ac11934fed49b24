/*
 * Fetches the connected user's friend list from the messaging service with a blocking GET that
 * runs on the caller's thread, sending the email and session token as headers. A 200 response body
 * is parsed into a list; any other status or an IOException yields an empty list.
 */
package fr.galreto.task;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.HttpGet;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.util.EntityUtils;

import fr.galreto.model.UserDTO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProudMessagingRestClient {

    private static final String BASE_URL = "https://api.example:8080/messaging/";

    /**
     * Récupère les amis de l'utilisateur
     * @param email     email de l'utilisateur connecté
     * @param token     jeton de la session
     * @return          liste des amis
     */
    public List<UserDTO> getFriends(String email, String token)
    {
        HttpResponse response = null;
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpGet httpGet = new HttpGet(getAbsoluteUrl("getFriends"));
            httpGet.addHeader(new BasicHeader("email", email));
            httpGet.addHeader(new BasicHeader("Authorization", token));
            response = httpClient.execute(httpGet);
            // Verify status code 200
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                HttpEntity entity = response.getEntity();
                String json = EntityUtils.toString(entity);
                // The TypeToken keeps the generic element type, so Gson builds UserDTO objects
                // instead of generic maps.
                return new Gson().fromJson(json, new TypeToken<List<UserDTO>>() {}.getType());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Callers get an empty list after a non-200 status or an IOException, which they cannot
        // tell apart from a user with no friends.
        return new ArrayList<>();
    }

    private static String getAbsoluteUrl(String relativeUrl)
    {
        return BASE_URL + relativeUrl;
    }
}
