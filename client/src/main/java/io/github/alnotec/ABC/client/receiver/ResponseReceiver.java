/*
 * Hands every Response that any client channel reads to the single ResponseManager, where
 * RequestSender finds its reply by lock key and identity; because of that one handler instance can
 * serve all connections.
 */
package io.github.alnotec.ABC.client.receiver;

import io.github.alnotec.ABC.client.manager.ResponseManager;
import io.github.alnotec.ABC.commons.response.Response;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

/**
 * 接收 Server 的回复，存入 ResponseManager（所有连接共用一个实例）
 */
@ChannelHandler.Sharable
public class ResponseReceiver extends SimpleChannelInboundHandler<Response> {

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Response response) {
        ResponseManager.getManager().put(response);
    }
}
