package com.example.nightlamp.Store.Util;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

// 这里是对接收到的字节数据进行解码，解码成字符串数据
public class ClientDecoder extends ByteToMessageDecoder {
    private static final String TAG = "ServerDecoder";

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        // Copies every readable byte, so each read becomes one string in the platform default
        // charset. There is no framing, so one message split across reads gives several strings.
        ByteBuf buffer = Unpooled.buffer(in.readableBytes());
        buffer.writeBytes(in);
        out.add(new String(buffer.array()));
    }
}
