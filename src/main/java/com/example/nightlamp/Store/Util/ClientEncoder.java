/*
 * Netty outbound encoder that turns any message into bytes through toString and the platform
 * default charset, the same charset ClientDecoder reads with.
 */
package com.example.nightlamp.Store.Util;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

//这里是将要发送的字符串进行编码
public class ClientEncoder extends MessageToByteEncoder<Object> {

    private static final String TAG = "ClientEncoder";

    @Override
    protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out) throws Exception {
        //这里将消息转成字符串后写入byte[]
        out.writeBytes(msg.toString().getBytes());
    }

}
