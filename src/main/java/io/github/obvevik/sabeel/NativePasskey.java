package io.github.obvevik.sabeel;

import android.app.Activity;
import android.content.Intent;
import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialRequest;
import android.credentials.CreateCredentialResponse;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.OutcomeReceiver;
import android.service.credentials.CredentialProviderService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Passkeys through the platform Credential Manager: the page's WebAuthn JSON option goes to the
 * passkey provider, to create a passkey (kind "create") or to sign in with one (any other kind),
 * and the provider's JSON response, or the reason it failed, comes back through the answer on
 * the handler, once per id. cancel(id) ends a pending request, which then answers nothing more.
 */
final class NativePasskey {
  interface Answer {
    void answer(String id, boolean ok, String response);
  }

  static final String TYPE = "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL";
  static final String REQUEST_JSON = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON";
  static final String SUBTYPE = "androidx.credentials.BUNDLE_KEY_SUBTYPE";
  static final String CREATED_JSON = "androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON";
  static final String SIGNED_JSON = "androidx.credentials.BUNDLE_KEY_AUTHENTICATION_RESPONSE_JSON";

  private final Activity activity;
  private final Handler handler;
  private final Answer answer;
  // The pending requests, by the page's id.
  private final Map<String, CancellationSignal> pending = new ConcurrentHashMap<>();

  NativePasskey(Activity activity, Handler handler, Answer answer) {
    this.activity = activity;
    this.handler = handler;
    this.answer = answer;
  }

  void start(String id, String option, String kind) {
    CancellationSignal sig = new CancellationSignal();
    if (pending.putIfAbsent(id, sig) != null) return; // this id is already being answered
    try {
      CredentialManager cm = Build.VERSION.SDK_INT >= 34
          ? activity.getSystemService(CredentialManager.class) : null;
      if (cm == null) {
        done(id, false, "unavailable");
        return;
      }
      // The platform hands requests to the passkey providers installed; with none there is no one
      // to answer.
      if (activity.getPackageManager().queryIntentServices(
          new Intent(CredentialProviderService.SERVICE_INTERFACE), 0).isEmpty()) {
        done(id, false, "no provider");
        return;
      }
      Bundle data = new Bundle();
      data.putString(REQUEST_JSON, option);
      if ("create".equals(kind)) {
        data.putString(SUBTYPE, "androidx.credentials.BUNDLE_VALUE_SUBTYPE_CREATE_PUBLIC_KEY_CREDENTIAL_REQUEST");
        cm.createCredential(activity, new CreateCredentialRequest.Builder(TYPE, data, data).build(), sig,
            handler::post, new OutcomeReceiver<CreateCredentialResponse, CreateCredentialException>() {
              @Override public void onResult(CreateCredentialResponse r) {
                done(id, true, r.getData().getString(CREATED_JSON, ""));
              }

              @Override public void onError(CreateCredentialException e) {
                done(id, false, e.getType());
              }
            });
      } else {
        data.putString(SUBTYPE, "androidx.credentials.BUNDLE_VALUE_SUBTYPE_GET_PUBLIC_KEY_CREDENTIAL_OPTION");
        GetCredentialRequest req = new GetCredentialRequest.Builder(new Bundle())
            .addCredentialOption(new CredentialOption.Builder(TYPE, data, data).build()).build();
        cm.getCredential(activity, req, sig, handler::post,
            new OutcomeReceiver<GetCredentialResponse, GetCredentialException>() {
              @Override public void onResult(GetCredentialResponse r) {
                done(id, true, r.getCredential().getData().getString(SIGNED_JSON, ""));
              }

              @Override public void onError(GetCredentialException e) {
                done(id, false, e.getType());
              }
            });
      }
    } catch (Exception e) {
      // No provider service to reach, or a request the platform refuses.
      done(id, false, "unavailable: " + e);
    }
  }

  void cancel(String id) {
    CancellationSignal sig = pending.remove(id);
    if (sig != null) sig.cancel();
  }

  // Answers on the handler, only while the id is still pending.
  private void done(String id, boolean ok, String response) {
    handler.post(() -> {
      if (pending.remove(id) != null) answer.answer(id, ok, response);
    });
  }
}
