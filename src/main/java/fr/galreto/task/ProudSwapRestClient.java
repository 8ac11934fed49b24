package fr.galreto.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.HttpGet;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.util.EntityUtils;

import fr.galreto.model.Candidate;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Permet de gérer les requetes HTTP vers le micro-service swap
 */
public class ProudSwapRestClient {

    private static final String BASE_URL = "https://api.example:8080/swap/";

    /**
     * Récupère les candidats possibles pour l'utilisateur connecté
     * @param email     email de l'utilisateur connecté
     * @param token     jeton de la session
     * @return          liste des candidats à afficher
     */
    public List<Candidate> getCandidates(String email, String token)
    {
        HttpResponse response = null;
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpGet httpGet = new HttpGet(getAbsoluteUrl("getCandidates"));
            httpGet.addHeader(new BasicHeader("email", email));
            httpGet.addHeader(new BasicHeader("Authorization", token));
            response = httpClient.execute(httpGet);
            // Verify status code 200
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                HttpEntity entity = response.getEntity();
                String json = EntityUtils.toString(entity);
                return new Gson().fromJson(json, new TypeToken<List<Candidate>>() {}.getType());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Récupère l'image de profil d'un candidat
     * @param email     email de l'utilisateur connecté
     * @param token     jeton de la session
     * @param candidateId      identifiant du candidat à récupérer l'image de profil
     * @return          fichier image téléchargé
     */
    public Bitmap getCandidatePicture(String email, String token, Long candidateId)
    {
        HttpResponse response = null;
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpGet httpGet = new HttpGet(getAbsoluteUrl("getCandidatePicture?candidateId=" + candidateId));
            httpGet.addHeader(new BasicHeader("email", email));
            httpGet.addHeader(new BasicHeader("Authorization", token));
            response = httpClient.execute(httpGet);
            // Verify status code 200
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                InputStream inputStream = response.getEntity().getContent();
                return BitmapFactory.decodeStream(inputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Envoi un refus à un candidat
     * @param email     email de l'utilisateur connecté
     * @param token     jeton de la session
     * @param candidateId     identifiant du candidat à refuser
     * @return          true si réussite
     */
    public boolean refuseCandidate(String email, String token, Long candidateId)
    {
        HttpResponse response = null;
        StatusLine statusLine = null;

        //Opening an Http Connection
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            // Send candidateId in param
            HttpGet httpGet = new HttpGet(getAbsoluteUrl("refuseCandidate?candidateId=" + candidateId));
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

    /**
     * Envoi un like à un candidat
     * @param email     email de l'utilisateur connecté
     * @param token     jeton de la session
     * @param candidateId     identifiant du candidat à liker
     * @return          true si réussite
     */
    public boolean acceptCandidate(String email, String token, Long candidateId)
    {
        HttpResponse response = null;
        StatusLine statusLine = null;

        //Opening an Http Connection
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            // Send candidateId in param
            HttpGet httpGet = new HttpGet(getAbsoluteUrl("acceptCandidate?candidateId=" + candidateId));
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

    /**
     * Envoi une requete pour mettre à jour la position de l'utilisateur connecté
     * @param email     email de l'utilisateur connecté
     * @param token     jeton de la session
     * @param location     position GPS de l'utilisateur connecté
     */
    public void updateLocation(String email, String token, Location location)
    {
        //Opening an Http Connection
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpPost httpPost = new HttpPost(getAbsoluteUrl("updateLocation"));
            httpPost.addHeader(new BasicHeader("Authorization", token));
            httpPost.addHeader(new BasicHeader("Email", email));
            StringEntity params = new StringEntity("{\"latitude\":" + location.getLatitude() + ", \"longitude\":" + location.getLongitude() + "}");
            httpPost.setEntity(params);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json; charset=UTF-8");
            httpClient.execute(httpPost);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    // For reusing additional url to BASE_URL
    private static String getAbsoluteUrl(String relativeUrl)
    {
        return BASE_URL + relativeUrl;
    }

    /**
     * Récupère la photo de profil et détails d'un ami
     * @param email     email de l'utilisateur connecté
     * @param token     jeton de la session
     * @param friendId  identifiant de l'ami
     * @return          photo et infos de l'ami
     */
    public Candidate getFriendProfile(String email, String token, Long friendId)
    {
        HttpResponse response = null;
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            HttpGet httpGet = new HttpGet(getAbsoluteUrl("getFriendProfile?friendId=" + friendId));
            httpGet.addHeader(new BasicHeader("email", email));
            httpGet.addHeader(new BasicHeader("Authorization", token));
            response = httpClient.execute(httpGet);
            // Verify status code 200
            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                HttpEntity entity = response.getEntity();
                String json = EntityUtils.toString(entity);
                return new Gson().fromJson(json, new TypeToken<Candidate>() {}.getType());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * enverra une requete dans le but de supprimer un ami
     * @param email     email de l'utilisateur connecté
     * @param token     jeton de la session
     * @param friendId     identifiant de l'ami à unliker
     * @return          true si réussite
     */
    public boolean unMatchFriend(String email, String token, Long friendId)
    {
        HttpResponse response = null;
        StatusLine statusLine = null;

        //Opening an Http Connection
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            // Send friendId in param
            HttpGet httpGet = new HttpGet(getAbsoluteUrl("unmatchFriend?friendId=" + friendId));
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
}
