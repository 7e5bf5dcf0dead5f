/*
 * Last inbound handler in the pipeline NettyClient builds. It hands each received string to the
 * app, counts connects, schedules a reconnect when the connection drops and sends a heartbeat when
 * nothing has been read for a while.
 */
package com.example.nightlamp.Store.Util;

import com.example.nightlamp.Store.Data.JsonData;
import com.example.nightlamp.Store.Data.RxBus;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

/**
 * 描 述：接收数据回调
 */

public class ClientHandler extends SimpleChannelInboundHandler<Object> {
    private static final String TAG = "ClientHandler";
    private NettyClient client;

    public ClientHandler(NettyClient client) {
        this.client = client;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext channelHandlerContext, Object msg) throws Exception {
        if (msg != null) {
            System.out.println("接收数据成功:" + msg.toString());
            // The latest message and a received flag are also kept in NettyClient's static fields,
            // and each read overwrites them.
            NettyClient.SocketRxData = msg.toString();
            NettyClient.SocketRxState = true;
            JsonData jsonData = new JsonData();
            jsonData.SetMsg(msg.toString());
            RxBus.getInstance().post(jsonData);
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        // The count rises on every connect, whether first or reconnect, and is sent in each
        // heartbeat.
        NettyClient.ConnectSuccessNumber++;
        System.out.println("连接成功");
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        NettyClient.reConnect(ctx);
    }

    // 读空闲时发送心跳包
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleState state = ((IdleStateEvent) evt).state();
            // READER_IDLE comes from the IdleStateHandler in NettyClient.connect, after 10 seconds
            // without a read.
            if (state == IdleState.READER_IDLE) {
                NettyClient.sendHeartPkg(ctx);
            }
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }
}
