/*
 * Runs Paho's MqttAsyncClient in this process with in-memory persistence, whereas the Android
 * client does its MQTT work through a background service that it binds.
 */
package cloud.deepblue.mqttfix.mqtt;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Stand-in for the mqttfix MqttAndroidClient, which no registry serves: hands the MQTT work to
 * Paho's MqttAsyncClient and delivers every callback on the main thread, as the Android client
 * does.
 */
public class MqttAndroidClient {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MqttAsyncClient client;

    /**
     * The context is ignored here; the Android client uses it to bind its service.
     */
    public MqttAndroidClient(Context context, String serverURI, String clientId) throws MqttException {
        client = new MqttAsyncClient(serverURI, clientId, new MemoryPersistence());
    }

    public void setCallback(MqttCallback callback) {
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                mainHandler.post(() -> callback.connectionLost(cause));
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                mainHandler.post(() -> {
                    try {
                        callback.messageArrived(topic, message);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                mainHandler.post(() -> callback.deliveryComplete(token));
            }
        });
    }

    public IMqttToken connect(MqttConnectOptions options, Object userContext, IMqttActionListener callback) throws MqttException {
        return client.connect(options, userContext, onMainThread(callback));
    }

    public IMqttToken subscribe(String[] topics, int[] qos, Object userContext, IMqttActionListener callback) throws MqttException {
        return client.subscribe(topics, qos, userContext, onMainThread(callback));
    }

    public IMqttDeliveryToken publish(String topic, MqttMessage message) throws MqttException {
        return client.publish(topic, message);
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public IMqttToken disconnect() throws MqttException {
        return client.disconnect();
    }

    /** No service to unbind here: the callbacks stop. */
    public void unregisterResources() {
        client.setCallback(null);
    }

    public void close() {
        try {
            client.close();
        } catch (MqttException e) {
            // ignored, as by the Android client
        }
    }

    private IMqttActionListener onMainThread(IMqttActionListener listener) {
        return new IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                mainHandler.post(() -> listener.onSuccess(token));
            }

            @Override
            public void onFailure(IMqttToken token, Throwable exception) {
                mainHandler.post(() -> listener.onFailure(token, exception));
            }
        };
    }
}
