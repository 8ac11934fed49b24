package fr.galreto.task;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.HttpGet;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Permet de gérer les requetes HTTP vers le micro-service firebase
 */
public class ProudFirebaseRestClient
{
    private static final String BASE_URL = "https://api.example:8080/firebase/";

    /**
     * Envoi une requete pour mettre a jour le jeton Firebase d'un utilisateur parculier
     * @param email     email de l'utilisateur connecté
     * @param token     jeton de la session
     * @param firebaseToken     jeton Firebase
     */
    public void doUpdateToken(String email, String token, String firebaseToken)
    {
        //Opening an Http Connection
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            // get user token in GET params
            HttpGet httpGet = new HttpGet(getAbsoluteUrl("update_token?token=" +firebaseToken));
            httpGet.addHeader(new BasicHeader("email", email));
            httpGet.addHeader(new BasicHeader("Authorization", token));
            httpClient.execute(httpGet);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String getAbsoluteUrl(String relativeUrl)
    {
        return BASE_URL + relativeUrl;
    }

    /**
     * Envoi un message à un ami
     * @param email     email de l'utilisateur connecté
     * @param token     jeton de la session
     * @param recipientId       identifiant de l'ami à qui envoyer le message
     * @param message   message à envoyer
     */
    public void doSendMessage(String email, String token, Long recipientId, String message)
    {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("message", message);
            jsonObject.put("recipientId", recipientId);
        } catch (Exception e) {}
        // Encoded as UTF-8, so a message keeps any character; the default would be ISO-8859-1
        StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
        AsyncHttpClient client = new AsyncHttpClient();

        Header[] headers = new Header[] {
                new BasicHeader("Authorization", token),
                new BasicHeader("email", email)
        };

        client.post(null, getAbsoluteUrl("send_message"), headers, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            }
        });
    }
}
