/*
 * Sends one greeting request to the server, built from the configured application name and the
 * calling thread's name, and reports whether the reply marked success. The sender and properties
 * are fetched once when the class loads and are shared by every instance.
 */
package io.github.alnotec.ABC.client.aloha;

import io.github.alnotec.ABC.client.properties.ClientProperties;
import io.github.alnotec.ABC.client.sender.RequestSender;
import io.github.alnotec.ABC.commons.request.AlohaRequest;
import io.github.alnotec.ABC.commons.response.Response;

/**
 * 用于向 Server 做第一次请求连接
 */
public class Aloha {

    private static final RequestSender sender;

    private static final ClientProperties properties;

    static {
        sender = RequestSender.getSender();
        properties = ClientProperties.getProperties();
    }

    /**
     * 向 Server 发送 Aloha 请求
     * @return true means the server answered with success
     */
    public boolean sayHello() {

        // 报文获取
        AlohaRequest request = new AlohaRequest(properties.getApplication(), Thread.currentThread().getName());

        // 发送请求获取回复过程
        RequestSender requestSender = sender.clone();
        Response response = requestSender.sendRequest(request);

        return response.isSuccess();
    }
}
