/*
 * Stand-in for the bound service SamsungExtensionControl of the Samsung extension app
 * (com.telledex.android.mdm.samsung), another app that is not part of this project. It keeps the
 * Messenger the app's ping carries and answers each request there with the code the app's
 * SamsungCommunicationHandler expects: its public certificate when asked, "licence valid" to the
 * licence status and "set" to restrictions. It decrypts every encrypted payload with its own
 * private key and keeps what it received.
 * Its answers come from the app's own uid here, not from an app signed with the certificates the
 * handler names, so the handler's signature check drops them; they are kept in answers.
 */
package com.telledex.android.mdm.host;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.telledex.android.sharedlib.CommunicationCode;
import com.telledex.android.sharedlib.ExtensionDataFields;
import com.telledex.android.sharedlib.SharedCertificateHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

public class SamsungExtensionStandIn extends Service {

    public static final String PACKAGE = "com.telledex.android.mdm.samsung";

    /** The codes of the requests received, in order. */
    public final List<CommunicationCode> requests = new ArrayList<>();
    /** The decrypted payloads of the encrypted requests, in order. */
    public final List<Object> payloads = new ArrayList<>();
    /** The answers sent back, in order. */
    public final List<Message> answers = new ArrayList<>();

    private final KeyPair keys;
    private final byte[] publicKeyStore;
    private Messenger app;
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            receive(msg);
        }
    });

    public SamsungExtensionStandIn() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        store.setCertificateEntry(SharedCertificateHelper.getSamsungPublicKeyStoreName(), StandInServer.certificate(keys, "CN=Samsung extension", null));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        store.store(bytes, "telledex".toCharArray());
        publicKeyStore = bytes.toByteArray();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private void receive(Message msg) {
        CommunicationCode code = CommunicationCode.valueOf(msg.what);
        requests.add(code);
        byte[] data = msg.getData().getByteArray(ExtensionDataFields.DATA);
        Bundle answer = new Bundle();
        try {
            if (data != null) {
                Cipher rsa = Cipher.getInstance("RSA");
                rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
                byte[] aesKey = rsa.doFinal(msg.getData().getByteArray(ExtensionDataFields.AES));
                payloads.add(new ObjectInputStream(new ByteArrayInputStream(SharedCertificateHelper.decryptAES(aesKey, data))).readObject());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        switch (code) {
            case Pong:
                app = msg.replyTo;
                return;
            case GetPublicCertificate:
                answer.putByteArray(ExtensionDataFields.DATA, publicKeyStore);
                answer(CommunicationCode.PublicCertificateSent, answer);
                return;
            case GetELMlicenseStatus:
                answer(CommunicationCode.ELMlicenseStatusOK, answer);
                return;
            case SetRestrictions:
                answer(CommunicationCode.RestrictionsSuccessfullySet, answer);
                return;
            default:
                answer(CommunicationCode.UnknownError, answer);
        }
    }

    private void answer(CommunicationCode code, Bundle data) {
        Message answer = Message.obtain(null, code.getIntValue());
        answer.setData(data);
        answers.add(Message.obtain(answer));
        try {
            app.send(answer);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
