package fr.galreto.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.HttpGet;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.util.EntityUtils;

import fr.galreto.model.UserProfile;
import fr.galreto.model.UserSettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Permet de gérer les requetes HTTP vers le micro-service profile
 */
public class ProudProfileRestClient {
    private static final String BASE_URL = "https://api.example:8080/profile/";

    /**
     * Envoi une requete pour téléverser une image de profil sur serveur
     * @param email     email de l'utilisateur connecté
     * @param token     jeton de la session
     * @param file      image de profil à téléverser
     * @return          true si réussite
     */
    public boolean uploadFile(String email, String token, File file) {
        HttpResponse response = null;
        StatusLine statusLine = null;

        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {

            HttpPost httpPost = new HttpPost(getAbsoluteUrl("uploadPicture"));
            MultipartEntityBuilder meb = MultipartEntityBuilder.create();
            httpPost.addHeader(new BasicHeader("Authorization", token));
            httpPost.addHeader(new BasicHeader("Email", email));

            meb.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            meb.addBinaryBody("file", file);
            httpPost.setEntity(meb.build());
            response = httpClient.execute(httpPost);
            statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            return statusCode == HttpStatus.SC_OK;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Envoi une requete pour téléchargé une image de profil depuis le serveur
     * @param email     email de l'utilisateur connecté
     * @param token     jeton de la session
     * @return          fichier image téléchargé
     */
    public Bitmap getFile(String email, String token) {
        HttpResponse response = null;
        StatusLine statusLine = null;
        Bitmap bitmap = null;

        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {

            HttpGet httpGet = new HttpGet(getAbsoluteUrl("getPicture"));
            httpGet.addHeader(new BasicHeader("Authorization", token));
            httpGet.addHeader(new BasicHeader("Email", email));
            response = httpClient.execute(httpGet);
            // Verify status code 200
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                HttpEntity entity = response.getEntity();
                InputStream inputStream = entity.getContent();
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Récupère le profil de l'utilisateur connecté
     * @param email     email de l'utilisateur connecté
     * @param token     jeton de la session
     * @return          profil de l'utilisateur connecté
     */
    public UserProfile getProfile(String email, String token)
    {
        HttpResponse response = null;
        StatusLine statusLine = null;

        //Opening an Http Connection
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpGet httpGet = new HttpGet(getAbsoluteUrl("getProfile"));
            httpGet.addHeader(new BasicHeader("Authorization", token));
            httpGet.addHeader(new BasicHeader("Email", email));
            response = httpClient.execute(httpGet);

            // Verify status code 200
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                HttpEntity entity = response.getEntity();
                String json = EntityUtils.toString(entity);

                return new Gson().fromJson(json, new TypeToken<UserProfile>() {}.getType());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Enregistre les données de profil de l'utilisateur connecté sur le serveur
     * @param email     email de l'utilisateur connecté
     * @param token     jeton de la session
     * @param profile   profil de l'utilisateur à envoyer
     * @return          true si réussite
     */
    public boolean saveProfile(String email, String token, UserProfile profile)
    {
        HttpResponse response = null;
        StatusLine statusLine = null;

        //Opening an Http Connection
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpPost httpPost = new HttpPost(getAbsoluteUrl("saveProfile"));
            httpPost.addHeader(new BasicHeader("Authorization", token));
            httpPost.addHeader(new BasicHeader("Email", email));
            // Text fields are quoted and escaped as JSON strings
            StringEntity params = new StringEntity("{\"presentation\":" + JSONObject.quote(profile.getPresentation()) + ", " +
                    "\"name\":" + JSONObject.quote(profile.getName()) + ", " +
                    "\"age\":" + profile.getAge() +"," +
                    "\"sex\":" + profile.getSex().getSexId() + "," +
                    "\"features\":" + profile.getFeatures().toString() +"}", "UTF-8");
            httpPost.setEntity(params);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json; charset=UTF-8");
            response = httpClient.execute(httpPost);

            statusLine = response.getStatusLine();
            int status = statusLine.getStatusCode();
            return status == HttpStatus.SC_OK;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Mis à jour des réglages de l'utilisateur connecté
     * @param email     email de l'utilisateur connecté
     * @param token     jeton de la session
     * @param settings  nouvelles valeurs à mettre à jour
     * @return          true si réussite
     */
    public boolean updateSettings(String email, String token, UserSettings settings)
    {
        HttpResponse response = null;
        StatusLine statusLine = null;

        //Opening an Http Connection
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpPost httpPost = new HttpPost(getAbsoluteUrl("updateSettings"));
            httpPost.addHeader(new BasicHeader("email", email));
            httpPost.addHeader(new BasicHeader("Authorization", token));
            StringEntity body = new StringEntity("{\"distance\":" + settings.getDistance() + ", " +
                    "\"features\":" + settings.getFeatures().toString() + ", " +
                    "\"notification\":" + settings.getNotification() + ", " +
                    "\"ageMin\":" + settings.getAgeMin() + ", " +
                    "\"ageMax\":" + settings.getAgeMax() + ", " +
                    "\"wantedSex\":" + settings.getWantedSex().getSexId() + ", " +
                    "\"vibrate\":" + settings.getVibrate() + "}");
            httpPost.setEntity(body);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json; charset=UTF-8");
            response = httpClient.execute(httpPost);

            statusLine = response.getStatusLine();
            int status = statusLine.getStatusCode();
            return status == HttpStatus.SC_OK;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Récupère les réglages de l'utilisateur connecté
     * @param email     email de l'utilisateur connecté
     * @param token     jeton de la session
     * @return          réglages de l'utilisateur connecté
     */
    public UserSettings getUserSettings(String email, String token)
    {
        HttpResponse response = null;
        StatusLine statusLine = null;

        //Opening an Http Connection
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {

            HttpGet httpGet = new HttpGet(getAbsoluteUrl("getUserSettings"));
            httpGet.addHeader(new BasicHeader("email", email));
            httpGet.addHeader(new BasicHeader("Authorization", token));
            response = httpClient.execute(httpGet);
            // Verify status code 200
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                HttpEntity entity = response.getEntity();
                String json = EntityUtils.toString(entity);
                return new Gson().fromJson(json, new TypeToken<UserSettings>() {}.getType());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Envoi une requete pour réinitialiser la recherche
     * @param email     email de l'utilisateur connecté
     * @param token     jeton de la session
     * @return          true si réussite
     */
    public boolean resetSearch(String email, String token)
    {
        HttpResponse response = null;
        StatusLine statusLine = null;

        //Opening an Http Connection
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpGet httpGet = new HttpGet(getAbsoluteUrl("resetSearch"));
            httpGet.addHeader(new BasicHeader("email", email));
            httpGet.addHeader(new BasicHeader("Authorization", token));
            response = httpClient.execute(httpGet);
            statusLine = response.getStatusLine();
            int status = statusLine.getStatusCode();
            return status == HttpStatus.SC_OK;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static String getAbsoluteUrl(String relativeUrl)
    {
        return BASE_URL + relativeUrl;
    }
}
