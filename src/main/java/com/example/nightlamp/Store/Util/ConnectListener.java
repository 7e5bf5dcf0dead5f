/*
 * Handles the result of a connection attempt. On failure it schedules client.reConnect five
 * seconds later on the failed channel's event loop, and on success it does nothing.
 */
package com.example.nightlamp.Store.Util;

import java.util.concurrent.TimeUnit;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

//连接结果监听：连接失败时5秒后重连
public class ConnectListener implements ChannelFutureListener {
    private NettyClient client;

    public ConnectListener(NettyClient client) {
        this.client = client;
    }

    @Override
    public void operationComplete(ChannelFuture future) throws Exception {
        if (!future.isSuccess()) {
            System.out.println("连接失败，5秒后重连");
            // The retry runs on the channel's Netty event loop rather than on the calling thread.
            future.channel().eventLoop().schedule(new Runnable() {
                @Override
                public void run() {
                    client.reConnect();
                }
            }, 5, TimeUnit.SECONDS);
        }
    }
}
