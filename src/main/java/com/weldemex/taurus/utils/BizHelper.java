package com.weldemex.taurus.utils;

import com.google.gson.JsonObject;

import org.eclipse.paho.client.mqttv3.MqttMessage;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import retrofit2.HttpException;

/** The room's MQTT messages and the screen's small rules. */
public class BizHelper {

    /** The message the host publishes on priWTopic once it is in the room. */
    public static MqttMessage createEnterMessage() {
        JsonObject json = new JsonObject();
        json.addProperty("cmd", "enter");
        return toMessage(json);
    }

    /** A chat message for secWTopic; ts is the sending time in epoch milliseconds. */
    public static MqttMessage createChatMessage(String type, String msg, String ts) {
        JsonObject json = new JsonObject();
        json.addProperty("cmd", "chat");
        json.addProperty("type", type);
        json.addProperty("msg", msg);
        json.addProperty("ts", ts);
        return toMessage(json);
    }

    private static MqttMessage toMessage(JsonObject json) {
        return new MqttMessage(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static float coerceIn(float value, float min, float max) {
        return value < min ? min : value > max ? max : value;
    }

    /** A readable message for a failed request to the backend. */
    public static String handleHttpException(Throwable e) {
        if (e instanceof HttpException) {
            int code = ((HttpException) e).code();
            if (code == 401 || code == 403) {
                return "直播间不存在或无权进入（" + code + "）";
            }
            return "服务器出错（" + code + "）";
        }
        if (e instanceof ConnectException) {
            return "无法连接服务器";
        }
        if (e instanceof SocketTimeoutException) {
            return "连接服务器超时";
        }
        return "网络错误：" + e.getMessage();
    }
}
