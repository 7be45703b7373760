package com.norvavio.service.treatment;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norvavio.Constants;
import com.norvavio.service.MServerConnection;

import java.io.IOException;

public class LoginTreatment {

	protected MServerConnection serverConnection ;

	private Context context ;

	public LoginTreatment(Context context) {
			serverConnection = MServerConnection.getInstance(context);
			this.context = context ;
	}

	/**
	 * Tente de connecter l'utilisateur a partir du login et du mot de passe.
	 * @param login login saisi par l'utilisateur
	 * @param pwd mot de passe saisi par l'utilisateur
	 * @throws IOException 
	 */
	public final boolean authentication(String login, String pwd) throws IOException {
		boolean result = false ;
		//construction du json login
		JsonObject loginJson = new JsonObject();
		loginJson.addProperty("login", login);
		loginJson.addProperty("pwd", pwd);
		//Construction du String
		Gson gson = new GsonBuilder().create();
		String loginMsg = gson.toJson(loginJson);


		String answer ;
		try {
			answer = serverConnection.sendMessageAndGetAnswer(loginMsg);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
			return result;
		}

		if(answer != null && !answer.isEmpty()) {
			System.out.println("Réponse serveur : " + answer + " fin");
			if ("error".equals(answer)) {
				throw new IOException();
			}

			JsonElement jElement = new JsonParser().parse(answer);

			//récupère le boolean qui indique si l'authentification s'est bien passee
			JsonElement loginAuth = jElement.getAsJsonObject().get("logged");
			if (loginAuth != null) {
				Boolean logged = false;
				try {
					logged = loginAuth.getAsBoolean();
				} catch (Exception e) {
					System.err.println("Probleme request login : \n" + e.toString());
					return result;
				}
				//si l'utilisateur est connecté on enregistre son login et mot de passe saisis.
				if (logged) {
					MyUser.getInstance().setLogin(login);
					MyUser.getInstance().setPwd(pwd);
				}
				result = logged ;
			}
		}
		return result;
	}

	/**
	 * Deco l'utilisateur de la session en cours.
	 */
	public final boolean logOut() {
		//construction du json login
		JsonObject loginJson = new JsonObject();
		loginJson.addProperty("logoutask", true);
		//Construction du String
		Gson gson = new GsonBuilder().create();
		String logoutMsg = gson.toJson(loginJson);


		try {
			serverConnection.sendMessageAndGetAnswer(logoutMsg);
		} catch (InterruptedException | IOException e) {
			e.printStackTrace();
		}
		return true;

	}




	/**
	 * Tente de crée un nouvel utilisateur à partir du login et du mot de passe.
	 * @param login login saisi par l'utilisateur
	 * @param pwd mot de passe saisi par l'utilisateur
	 * @return 0 si la création de l'utilisateur et l'authentification se sont deroulees correctement
	 * @throws IOException 
	 */
	public final int createUser(String login, String pwd) throws IOException {

		//construction du json login
		JsonObject loginJson = new JsonObject();
		loginJson.addProperty("loginCreation", true);
		loginJson.addProperty("login", login);
		loginJson.addProperty("pwd", pwd);
		//Construction du String
		Gson gson = new GsonBuilder().create();
		String loginMsg = gson.toJson(loginJson);

		String answer ;
		try {
			answer = serverConnection.sendMessageAndGetAnswer(loginMsg);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
			return 3;
		}
		System.out.println("Réponse serveur : " + answer + " fin");
		if ("error".equals(answer)) {
			throw new IOException();
		}
		if (answer == null || answer.isEmpty()) {
			return 3;
		}
		JsonElement jElement = new JsonParser().parse(answer);
		JsonObject jObject = jElement.getAsJsonObject();
		//récupère le boolean qui indique si le login est bien enregistre
		JsonElement loginCreated = jObject.get("loginCreated");
		int status = 3;
		if (loginCreated != null) {
			Boolean created = false;
			try {
				created = loginCreated.getAsBoolean();
			} catch (Exception e) {
				System.err.println("Probleme request creation user : \n" + e.toString());
				return status;
			}
			//si l'utilisateur est connecté on enregistre son login et mot de passe saisis.
			if (created) {
				MyUser.getInstance().setLogin(login);
				MyUser.getInstance().setPwd(pwd);
				status = 0;
			} else {
				//récupère le type d'erreur si loginCreation a echoue
				JsonElement error = jObject.get("errorType");
				if (error != null) {
					status = error.getAsInt();
				}
			}
		}
		return status;

	}


	/**
	 * Envoie la requete au serveur, avec jusqu'a 3 tentatives.
	 * @param request requete json a envoyer
	 * @return la reponse du serveur, ou null si aucune reponse
	 * @throws IOException si le serveur renvoie une erreur
	 */
	public final String getAnswer(String request) throws IOException, InterruptedException {
		String answer = null;

		Exception excpt = null ;
		for (int i =0 ; answer == null && i < 3 ; i++) {
			System.out.println(request);
			try {
				answer = getAnswer(request, i);
				if (answer.equals("error")){
					throw new IOException("FATAL ERROR");
				}
			} catch (Exception e) {
				excpt = e ;
			}
		}
		if(answer == null && excpt != null) {
			throw new IOException(excpt.toString());
		}

		if (answer != null && answer.equals("error")){
			throw new IOException(excpt.toString());
		}

		return answer;
	}

	public final String getAnswer(String request, int rqtError) throws IOException, InterruptedException {
		String answer;
		answer = serverConnection.sendMessageAndGetAnswer(request);
		//pas de reponse : on se reconnecte avec les identifiants enregistres puis on renvoie la requete
		if (answer == null || answer.isEmpty()) {
			Thread.sleep(100);
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			String login = preferences.getString(Constants.SHARED_PREFERENCES_LOGIN_KEY, "");
			    String password = preferences.getString(Constants.SHARED_PREFERENCES_PWD_KEY, "");
			    Boolean newAuth = authentication(login, password);
			    if(newAuth == false) {
						return null;
				}
			answer = serverConnection.sendMessageAndGetAnswer(request);
		}

		if (answer != null && !answer.equals("error")) {
			JsonElement jElement = new JsonParser().parse(answer);
			if (jElement.isJsonObject()) {
				//le serveur indique que la session n'est plus connectee
				JsonElement loginAuthOut = jElement.getAsJsonObject().get("otherRequestWithoutLogged");
				if (loginAuthOut != null) {
					Boolean result;
					try {
						result = loginAuthOut.getAsBoolean();
					} catch (Exception e) {
						return null ;
					}
					if (result) {
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
						String login = preferences.getString(Constants.SHARED_PREFERENCES_LOGIN_KEY, "");
						String password = preferences.getString(Constants.SHARED_PREFERENCES_PWD_KEY, "");
						Boolean newAuth = authentication(login, password);

						if(newAuth) {
							answer = serverConnection.sendMessageAndGetAnswer(request);
						} else {
							answer = null;
						}

					}
				}
			}
		}
		return answer;
	}
}
