import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class BluetoothTest {
  // Both sides send their data every frame until the other's has arrived, keep sending for 20
  // frames, and disconnect. var21 = 1 once the data matched, var23 = the peers counted.
  static final String TRADE = " send: 31 143 0 >out 2 31 144 1 #0 0 31 143 1 >in 31 144 2 >expect 4 202 >send"
      + " 24 21 1 56 23 20 24 24 0 delay: 31 143 0 >out 2 4 24 27 24 20 138 >delay 31 142 0 0 0 0 end: 31 5";
  // The host waits for a joiner, keeping its status in var22.
  static final String HOST = "31 142 1 4 2 20 wait: 2 31 142 3 0 0 0 31 17 22 31 144 1 #0 0 202 >wait" + TRADE
      + " out: 1 2 3 4 in: 0 0 0 0 expect: 5 6 7 8";
  // The joiner first connects to host 0 before any is found, quitting unless that reads 0, waits
  // until hosts are found, then connects to the first, the result in var22.
  static final String JOIN = "31 142 2 4 2 20 31 142 3 0 0 0 138 >end find: 2 31 144 1 #0 0 29 20 0 138 >find 31 142 3 0 0 0 31 17 22" + TRADE
      + " out: 5 6 7 8 in: 0 0 0 0 expect: 1 2 3 4";

  @Test(timeout = 120000)
  public void oneHostsTheOtherJoinsTheyTradeDataAndDisconnect() throws Exception {
    final File properties = new File("target/emulator.properties");
    final FileWriter writer = new FileWriter(properties);
    writer.write("deviceInquiryDuration=2\ndeviceInquiryRandomDelay=false\n");
    writer.close();
    System.setProperty("bluecove.emulator.properties", properties.getPath());
    com.intel.bluetooth.emu.EmuServer.main(new String[] {"--port", "8090"});
    final Process host = Game.player("host", HOST);
    final Process join = Game.player("join", JOIN);
    final String[] hostState;
    final String[] joinState;
    try {
      hostState = Game.state(host);
      joinState = Game.state(join);
    } finally {
      host.destroy();
      join.destroy();
    }
    // Each side knows the other's name, both saw the other's data, the host's status was 1 (its
    // notifier open), the join found one host and connected (1), each counted one peer, and
    // both ends are disconnected.
    assertEquals(joinState[1], hostState[2]);
    assertEquals(hostState[1], joinState[2]);
    assertEquals("111", hostState[3]);
    assertEquals("111", joinState[3]);
    assertEquals("false", hostState[4]);
    assertEquals("false", joinState[4]);
  }

  /** A link that records what is sent and fails the test if receive is called when not ready. */
  static class Link implements javax.bluetooth.L2CAPConnection {
    int sent;
    boolean closed;

    public int getTransmitMTU() {
      return 5;
    }

    public int getReceiveMTU() {
      return 5;
    }

    public void send(final byte[] data) {
      sent += data.length;
    }

    public int receive(final byte[] buf) {
      throw new AssertionError("receive would block");
    }

    public boolean ready() {
      return false;
    }

    public void close() {
      closed = true;
    }
  }

  @Test
  public void sendGoesOnlyBelowTheMtuReceiveNeverBlocksAndDisconnectCloses() throws Exception {
    final Link link = new Link();
    BtConnection.connection = link;
    BtConnection.connected = true;
    BtConnection.transmitMtu = 0;
    assertEquals(0, BtConnection.send(new byte[1]));
    BtConnection.transmitMtu = link.getTransmitMTU();
    assertEquals(0, BtConnection.send(new byte[5]));
    assertEquals(4, BtConnection.send(new byte[4]));
    assertEquals(4, link.sent);
    assertEquals(0, BtConnection.receive(new byte[4]));
    assertEquals(true, BtConnection.disconnect());
    assertEquals(true, link.closed);
    assertEquals(null, BtConnection.connection);
    assertEquals(0, BtConnection.send(new byte[4]));
    assertEquals(false, BtConnection.disconnect());
  }
}
