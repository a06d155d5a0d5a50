/*
 * Checks the overlay text that BizHelper.handleHttpException gives for an HTTP 500 reply, a
 * refused connection and a timeout; for the HTTP case the status code appears in the message.
 */
package com.weldemex.taurus.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

/** The error overlay's message for each way that a request to the backend fails. */
public class BizHelperTest {

    @Test
    public void handleHttpExceptionNamesEachFailure() {
        assertEquals("服务器出错（500）", BizHelper.handleHttpException(new HttpException(Response.error(500, ResponseBody.create(null, "")))));
        assertEquals("无法连接服务器", BizHelper.handleHttpException(new ConnectException("Connection refused")));
        assertEquals("连接服务器超时", BizHelper.handleHttpException(new SocketTimeoutException("timeout")));
    }
}
