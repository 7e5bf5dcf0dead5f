/*
 * Socket client for the store server, kept as one lazily created instance with the connection held
 * in static fields. Creating the instance starts a thread that runs connect, which builds a
 * pipeline of idle timer, ClientEncoder, ClientDecoder and ClientHandler and waits for the
 * connection. ClientHandler then drives the rest: a dropped connection schedules reConnect after
 * five seconds, read idleness sends a heartbeat, and received strings are posted to the app.
 * sendData writes to whatever channel is current, so calls made before the channel is set do
 * nothing.
 */
package com.example.nightlamp.Store.Util;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

//这里是客户端连接类
public class NettyClient {

    private static final String TAG = "NettyClient";
    private static String IP = "";
    private static int PORT; //服务端开放端口
    private static NettyClient nettyClient;
    private Bootstrap bootstrap;
    /**
     * Static and replaced by each connect or reConnect, while sendData and getChannel read it from
     * other threads.
     */
    private static Channel channel;
    /**
     * Heartbeat sequence number, which wraps from 65535 back to 0.
     */
    private static int heartbeatCount;
    public static int ConnectSuccessNumber;

    /**
     * Latest received string, written by ClientHandler on each read.
     */
    public static String SocketRxData = "";

    public static boolean SocketRxState = false;


    //在第一次调用单例模式时，IP与PORT便被赋值，之后调用的都是第一次调用时的IP与PORT连接
    public static NettyClient getInstance(String IP, int PORT) {
        if (nettyClient == null) {
            NettyClient.IP = IP;
            NettyClient.PORT = PORT;
            nettyClient = new NettyClient();
        }
        return nettyClient;
    }
    //该构造方法会开启子线程进行连接服务器
    private NettyClient() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the caller's thread because connect blocks on sync until the connection
                // attempt completes.
                connect();
            }
        });
        thread.start();
    }

    public static Channel getChannel() {
        if (nettyClient == null) {
            return null;
        }
        return channel;

    }

    /**
     *
     * 实现连接服务器Socket
     */
    public void connect() {
        try {
            NioEventLoopGroup eventLoopGroup = new NioEventLoopGroup();
            bootstrap = new Bootstrap()
                    .channel(NioSocketChannel.class)
                    .group(eventLoopGroup)
                    .handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel socketChannel) throws Exception {
                            ChannelPipeline pipeline = socketChannel.pipeline();
                            // Reader idle fires after 10 seconds, with the writer and all-idle
                            // timers off (0), and it triggers ClientHandler's heartbeat.
                            pipeline.addLast(new IdleStateHandler(10, 0, 0)); //增加心跳机制
                            pipeline.addLast(new ClientEncoder()); //加入编码器，设置数据编码
                            pipeline.addLast(new ClientDecoder()); //加入解码器，设置数据解码
                            pipeline.addLast(new ClientHandler(NettyClient.this)); //设置接收数据回调
                        }
                    });
            //连接服务端
            ChannelFuture channelFuture = bootstrap.connect(new InetSocketAddress(IP, PORT));
            //设置连接服务器监听
            channelFuture.addListener(new ConnectListener(this));
            //同步等待连接成功
            channelFuture.sync();
            // Only reached when sync succeeds; a failed first attempt throws into the catch below
            // and leaves channel unchanged.
            channel = channelFuture.channel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //设置断线重连
    public void reConnect() {
        try {
            // Reuses the bootstrap and event loop group from connect, so connect must have run
            // first. It runs on an event loop, so it does not wait for the connection: the
            // listener retries a failure, and writes before the connection is up are dropped.
            ChannelFuture channelFuture = bootstrap.connect(new InetSocketAddress(IP, PORT));
            channelFuture.addListener(new ConnectListener(this));
            channel = channelFuture.channel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //延迟5秒后进行断线重连
    public static void reConnect(final ChannelHandlerContext ctx) {
        // Scheduled on the closed channel's event loop, which belongs to the group that connect
        // created, so the five-second delay does not block the caller.
        ctx.channel().eventLoop().schedule(new Runnable() {
            @Override
            public void run() {
                if (nettyClient != null) {
                    nettyClient.reConnect();
                }
            }
        }, 5, TimeUnit.SECONDS);
    }

    //发送心跳包
    public static void sendHeartPkg(ChannelHandlerContext ctx) {
        heartbeatCount++;
        // Example: after 65535 has been sent, the next call counts to 65536 and resets, so 0 is
        // sent.
        if (heartbeatCount > 65535) {
            heartbeatCount = 0;
        }
        System.out.println("测试心跳包:" + heartbeatCount);
        // The heartbeat payload carries the counter and the connect count from
        // ClientHandler.channelActive.
        ctx.channel().writeAndFlush("TestParm1:"+ heartbeatCount + ",TestParm2:" + ConnectSuccessNumber);
    }

    //发送数据
    public static void sendData(String msg) {
        System.out.println("发送数据:" + msg);
        if (nettyClient != null) {
            if (channel != null) {
                channel.writeAndFlush(msg);
            }
        }
    }

}
