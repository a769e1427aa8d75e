/*
 * Runs an L2CAP server for a single client on a thread the constructor starts. run makes the
 * device discoverable and opens a notifier whose URL carries the UUID and friendly name. It
 * records status 1 on success or 2 on a security refusal, then blocks for one incoming connection,
 * fills the shared link fields and reads the MTUs. stopServer closes the notifier.
 */
import java.io.IOException;

import javax.bluetooth.BluetoothConnectionException;
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.RemoteDevice;
import javax.microedition.io.Connector;

public class BtServer extends BtConnection implements Runnable {
  public String serverUrl;
  /**
   * Stays 0 if opening the notifier fails for any reason other than a SecurityException.
   */
  public int status = 0;
  public L2CAPConnectionNotifier notifier;
  public String remoteName;
  public RemoteDevice remoteDevice;
  private Thread acceptThread;
  private boolean started = false;

  public BtServer(final String uuid) {
    super(DiscoveryAgent.GIAC, uuid);
    acceptThread = new Thread(this);
    acceptThread.start();
  }

  public void run() {
    try {
      // A failure to become discoverable is ignored and the server still opens.
      localDevice.setDiscoverable(accessCode);
    } catch (BluetoothStateException ex) {
    }

    try {
      // Both MTUs are 500 and the friendly name becomes the service name.
      serverUrl = new StringBuffer().append("btl2cap://localhost:").append(uuids[1].toString()).append(";authenticate=true;authorize=true;name=").append(localDevice.getFriendlyName()).append(";ReceiveMTU=500;TransmitMTU=500").toString();
      notifier = (L2CAPConnectionNotifier) Connector.open(serverUrl, Connector.READ_WRITE);
      status = 1;
    } catch (BluetoothConnectionException ex) {
      return;
    } catch (IOException ex) {
      return;
    } catch (SecurityException ex) {
      status = 2;
      return;
    } catch (Exception ex) {
      return;
    }

    connection = null;

    try {
      started = true;
      connection = notifier.acceptAndOpen();

      if (connection == null) {
        return;
      }

      connected = true;
      try {
        // A failed peer lookup leaves remoteName null but keeps the link.
        remoteDevice = RemoteDevice.getRemoteDevice(connection);
        remoteName = remoteDevice.getFriendlyName(false);
      } catch (Exception ex) {
      }
    } catch (IOException ex) {
      return;
    }
    dataAvailable = true;
    try {
      receiveMtu = connection.getReceiveMTU();
      transmitMtu = connection.getTransmitMTU();
    } catch (IOException ex) {
    } catch (NullPointerException ex) {
    }
    return;
  }

  public int getStatus() {
    return status;
  }

  public void stopServer() {
    acceptThread = null;
    try {
      notifier.close();
    } catch (IOException ex) {
    } catch (NullPointerException ex) {
    }
  }
}
