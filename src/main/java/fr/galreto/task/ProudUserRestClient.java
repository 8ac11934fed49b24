package fr.galreto.task;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.HttpGet;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import fr.galreto.model.UserDTO;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * Permet de gérer les requetes HTTP vers le micro-service user
 */
public class ProudUserRestClient
{
    private static final String BASE_URL = "https://api.example:8080/user/";

    /**
     * Envoi une requete afin de créer un utilisateur
     * @param name      pseudonyme
     * @param email     email
     * @param password  mot de passe
     * @return          true si réussite
     */
    public Boolean doCreateUser(String name, String email, String password)
    {
        //Opening an Http Connection
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {

            // Parameters are URL-encoded in the body, which keeps the password out of the URL
            HttpPost httpPost = new HttpPost(getAbsoluteUrl("create"));
            httpPost.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("name", String.valueOf(name)),
                    new BasicNameValuePair("email", String.valueOf(email)),
                    new BasicNameValuePair("password", String.valueOf(password))), "UTF-8"));
            HttpResponse response = httpClient.execute(httpPost);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if(statusCode == HttpStatus.SC_OK){
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Envoi une requete afin de se connecter
     * @param email     email
     * @param password  mot de passe
     * @return          user
     * @throws IOException
     */
    public UserDTO doLogin(String email, String password) throws IOException
    {
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            // Parameters are URL-encoded in the body, which keeps the password out of the URL
            HttpPost httpPost = new HttpPost(getAbsoluteUrl("login"));
            httpPost.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("email", String.valueOf(email)),
                    new BasicNameValuePair("password", String.valueOf(password))), "UTF-8"));
            HttpResponse response = httpClient.execute(httpPost);

            // Verify status code 200
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                // Put response in an object
                HttpEntity entity = response.getEntity();
                String json = EntityUtils.toString(entity);
                return new Gson().fromJson(json, new TypeToken<UserDTO>() {}.getType());
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return null;
    }

    /**
     * Envoi une requete afin de se déconnecter
     * @param email     email
     * @param token     jeton de la session
     */
    public void doLogout(String email, String token)
    {
        //Opening an Http Connection
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            // Send email in GET param
            HttpGet httpGet = new HttpGet(getAbsoluteUrl("logout?email=" + URLEncoder.encode(String.valueOf(email), "UTF-8")));
            httpGet.addHeader(new BasicHeader("Authorization", token));
            httpClient.execute(httpGet);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Envoi une requete afin de vérifier la conformité du jeton de session
     * @param email     email
     * @param token     jeton de la session
     * @return          vrai si le jeton de session est correct
     * @throws IOException
     */
    public boolean doCheckToken(String email, String token) throws IOException
    {
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            // Send email and token
            HttpGet httpGet = new HttpGet(getAbsoluteUrl("checkToken"));
            httpGet.addHeader(new BasicHeader("email", email));
            httpGet.addHeader(new BasicHeader("Authorization", token));
            HttpResponse response = httpClient.execute(httpGet);

            // Verify status code 200
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                // Put response in an object
                HttpEntity entity = response.getEntity();
                String json = EntityUtils.toString(entity);
                return Boolean.valueOf(json);
            } else {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Envoi une requete afin de supprimer l'utilisateur connecté
     * @param email     email
     * @param token     jeton de la session
     * @return          true si réussite
     */
    public boolean doDelete(String email, String token)
    {
        //Opening an Http Connection
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {

            // Send email and token in headers
            HttpGet httpGet = new HttpGet(getAbsoluteUrl("delete"));
            httpGet.addHeader(new BasicHeader("email", email));
            httpGet.addHeader(new BasicHeader("Authorization", token));
            HttpResponse response = httpClient.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            return statusCode == HttpStatus.SC_OK;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Déclenche l'envoi d'un mail avec un nouveau mot de passe pour l'utilisateur connecté
     * @param email     email
     * @return          true si réussite
     */
    public boolean sendNewPassword(String email)
    {
        //Opening an Http Connection
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            // Send email in header
            HttpGet httpGet = new HttpGet(getAbsoluteUrl("sendNewPassword"));
            httpGet.addHeader(new BasicHeader("email", email));
            HttpResponse response = httpClient.execute(httpGet);

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            return statusCode == HttpStatus.SC_OK;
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
