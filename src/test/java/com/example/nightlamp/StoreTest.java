/*
 * Exercises the store screen: the three-tab bottom bar, the homepage's Netty client talking to a
 * store.StoreServer on a local port, ClientDecoder on its own, and the address page reached from
 * the "my" tab. The server address reaches the client through the store.host and store.port system
 * properties; openHomepage sets them and tearDown clears them. NettyClient holds its instance and
 * channel in static fields, so setUp and tearDown both shut down its event loop group and null
 * those fields by reflection. Each network test then polls through Lamp.waitFor, which idles the
 * main looper, until the channel is active and the reply shows on screen.
 */
package com.example.nightlamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.nightlamp.Store.UI.StoreAddressEdit;
import com.example.nightlamp.Store.UI.StoreHomepage;
import com.example.nightlamp.Store.UI.StoreMain;
import com.example.nightlamp.Store.UI.StoreMy;
import com.example.nightlamp.Store.UI.StoreShoppingCart;
import com.example.nightlamp.Store.Util.ClientDecoder;
import com.example.nightlamp.Store.Util.NettyClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import store.StoreServer;

/** The store's bottom bar, its homepage talking to the stand-in server, the "my" tab. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    static {
        // One event loop thread for the client: work that blocks its own loop then shows.
        System.setProperty("io.netty.eventLoopThreads", "1");
    }

    /**
     * Only the network tests that need a listening server set this, and tearDown closes it only
     * when it is set.
     */
    private StoreServer server;

    @Rule
    public final Lamp.Reset reset = new Lamp.Reset();

    @Before
    public void setUp() throws Exception {
        resetClient();
    }

    @After
    public void tearDown() throws Exception {
        resetClient();
        if (server != null) server.close();
        // Clearing both properties keeps a later test's client from picking up this test's port
        // unless that test sets them again.
        System.clearProperty("store.host");
        System.clearProperty("store.port");
    }

    /** Test plumbing: the singleton keeps its first address, so each test starts a fresh client. */
    private static void resetClient() throws Exception {
        Object client = field("nettyClient").get(null);
        if (client != null) {
            Bootstrap bootstrap = (Bootstrap) field("bootstrap").get(client);
            // shutdownGracefully(0, 1, SECONDS) allows no quiet period and at most one second of
            // timeout. await(5000) bounds the wait so a stuck loop cannot hang the test, and its
            // result is not checked.
            if (bootstrap != null) bootstrap.config().group().shutdownGracefully(0, 1, TimeUnit.SECONDS).await(5000);
        }
        // With the group shut down, both static fields are emptied, as before any client was made.
        field("nettyClient").set(null, null);
        field("channel").set(null, null);
    }

    private static Field field(String name) throws Exception {
        // getDeclaredField finds only fields declared on NettyClient itself, so the three names
        // used above must match its fields exactly, and setAccessible lets the test read and write
        // them.
        Field f = NettyClient.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static StoreMain open() {
        StoreMain main = Robolectric.buildActivity(StoreMain.class).setup().get();
        // Idling runs the work the activity posted to the main looper during setup before any test
        // reads its views.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static void tab(StoreMain main, int index) {
        ((ViewGroup) main.findViewById(R.id.store_main_bottombar)).getChildAt(index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bottomBarSwitchesTabsAndBackOpensControlScreen() {
        StoreMain main = open();
        ViewGroup bar = main.findViewById(R.id.store_main_bottombar);
        Class<?>[] fragments = {StoreHomepage.class, StoreShoppingCart.class, StoreMy.class};
        String[] titles = {"首页", "订单", "我的"};
        int[][] icons = {{R.drawable.icon_1_1, R.drawable.icon_1_2}, {R.drawable.icon_2_1, R.drawable.icon_2_2},
                {R.drawable.icon_3_1, R.drawable.icon_3_2}};
        // For each selected index every tab is checked: the selected tab must show its second
        // icon, colour 0xffff5d5e and a visible fragment, and the others their first icon,
        // 0xff999999 and no visible fragment. Index 0 is checked without a click, as the tab shown
        // on opening.
        for (int selected = 0; selected < 3; selected++) {
            if (selected > 0) tab(main, selected);
            for (int i = 0; i < 3; i++) {
                boolean on = i == selected;
                ViewGroup item = (ViewGroup) bar.getChildAt(i);
                TextView title = (TextView) item.getChildAt(1);
                assertEquals(titles[i], title.getText().toString());
                assertEquals(titles[i], on ? 0xffff5d5e : 0xff999999, title.getCurrentTextColor());
                assertEquals(titles[i], icons[i][on ? 1 : 0],
                        shadowOf(((ImageView) item.getChildAt(0)).getDrawable()).getCreatedFromResId());
                boolean shown = false;
                // A fragment not yet added is never found, which leaves shown false; that matches
                // an unselected tab.
                for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                    if (f.getClass() == fragments[i]) shown = f.isVisible();
                }
                assertEquals(titles[i] + " fragment shown", on, shown);
            }
        }
        main.findViewById(R.id.store_main_back).performClick();
        assertEquals(UserActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    private StoreMain openHomepage(int port) {
        System.setProperty("store.host", "127.0.0.1");
        System.setProperty("store.port", String.valueOf(port));
        StoreMain main = open();
        // Both properties are set before the activity opens and before test_tx is clicked, so each
        // of these steps sees this test's address.
        main.findViewById(R.id.test_tx).performClick();
        return main;
    }

    private static boolean connected() {
        // The channel is null before the first connect and right after resetClient, and isActive
        // turns false once the connection closes.
        return NettyClient.getChannel() != null && NettyClient.getChannel().isActive();
    }

    private static void sendAndSeeReply(StoreMain main) throws Exception {
        main.findViewById(R.id.test_send).performClick();
        final TextView rx = main.findViewById(R.id.test_rx);
        // The reply is expected as "reply:" followed by the number the screen sends. Polling lets
        // work posted to the main looper update the TextView.
        assertTrue("reply shown, got " + rx.getText(),
                Lamp.waitFor(() -> "reply:13900000000".equals(rx.getText().toString()), 10000));
    }

    @Test
    public void homepageConnectsSendsAndShowsReply() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back for the client.
        server = new StoreServer(0);
        new Thread(server).start();
        StoreMain main = openHomepage(server.getPort());
        assertTrue("connected", Lamp.waitFor(StoreTest::connected, 10000));
        sendAndSeeReply(main);
    }

    @Test
    public void failedConnectIsRetriedUntilServerIsUp() throws Exception {
        // Binding a probe and closing it at once yields a port that is free but has nothing
        // listening, so the client's first connects fail.
        StoreServer probe = new StoreServer(0);
        int port = probe.getPort();
        probe.close();
        StoreMain main = openHomepage(port);
        // A second of idling gives those failing connects time to run before the test checks that
        // nothing is connected.
        Lamp.waitFor(() -> false, 1000);
        assertFalse("nothing listens yet", connected());
        server = new StoreServer(port);
        new Thread(server).start();
        // The longer limit leaves room for the client to try again after the server on the same
        // port comes up.
        assertTrue("reconnected", Lamp.waitFor(StoreTest::connected, 15000));
        sendAndSeeReply(main);
    }

    @Test
    public void closedConnectionIsReconnected() throws Exception {
        // ConnectSuccessNumber is static and may carry counts from earlier tests, so the check
        // below is relative to this reading.
        int before = NettyClient.ConnectSuccessNumber;
        // A plain ServerSocket on loopback accepts the first connection and closes it at once, so
        // the client sees its connection drop. The 10 s timeout stops accept from blocking forever
        // if the client never connects.
        ServerSocket first = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        first.setSoTimeout(10000);
        StoreMain main = openHomepage(first.getLocalPort());
        first.accept().close();
        first.close();
        server = new StoreServer(first.getLocalPort());
        new Thread(server).start();
        // before + 2 counts the connection the plain socket accepted plus one more made to
        // StoreServer after the close.
        assertTrue("reconnected", Lamp.waitFor(() -> NettyClient.ConnectSuccessNumber == before + 2 && connected(), 15000));
        sendAndSeeReply(main);
    }

    @Test
    public void replySplitInsideACharacterIsDecodedWhole() {
        // EmbeddedChannel runs the decoder without a socket: writeInbound feeds it bytes and
        // readInbound returns what it produced, or null when nothing is left.
        EmbeddedChannel channel = new EmbeddedChannel(new ClientDecoder());
        byte[] reply = "reply:你好".getBytes(StandardCharsets.UTF_8);
        // "reply:" is 6 bytes and 你 is 3 bytes in UTF-8, so a cut after byte 7 leaves the
        // character split after its first byte, and the decoder must keep that byte until the rest
        // arrives.
        channel.writeInbound(Unpooled.wrappedBuffer(reply, 0, 7));
        channel.writeInbound(Unpooled.wrappedBuffer(reply, 7, reply.length - 7));
        StringBuilder text = new StringBuilder();
        // All decoded parts are joined, so the test passes whether the decoder emits one string or
        // several, provided no character is broken.
        for (Object part; (part = channel.readInbound()) != null; ) text.append(part);
        assertEquals("reply:你好", text.toString());
    }

    @Test
    public void addressOnMyTabOpensAddressPage() {
        StoreMain main = open();
        tab(main, 2);
        main.findViewById(R.id.store_my_address).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(StoreAddressEdit.class.getName(), next.getComponent().getClassName());
        // Only checks that the address page builds and has a content view.
        assertTrue(Robolectric.buildActivity(StoreAddressEdit.class, next).setup().get().findViewById(android.R.id.content) != null);
    }
}
