package com.example.nightlamp.Store.Util;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.List;

// 这里是对接收到的字节数据进行解码，解码成字符串数据
public class ClientDecoder extends ByteToMessageDecoder {
    private static final String TAG = "ClientDecoder";

    // Keeps its place between reads, so a character split across two reads is decoded whole.
    private final CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        // Each read becomes one string in the platform default charset; the bytes of a character
        // that is not complete yet stay in the buffer for the next read. There is no framing, so
        // one message split across reads gives several strings.
        ByteBuffer bytes = in.nioBuffer();
        CharBuffer chars = CharBuffer.allocate(bytes.remaining());
        decoder.decode(bytes, chars, false);
        in.skipBytes(bytes.position());
        if (chars.position() > 0) out.add(chars.flip().toString());
    }
}
