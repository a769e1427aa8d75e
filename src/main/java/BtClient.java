/*
 * Discovers Bluetooth devices offering one L2CAP service UUID and connects to a chosen record. The
 * constructor resets the shared static state and creates a Listener. The Listener's thread runs an
 * inquiry and then one service search per device, each time blocking on the listener's monitor
 * until the matching completion callback calls notifyAll. Attribute 256 of each record found is
 * published as a name through serviceNames and MapData.setText, and openConnection takes an index
 * into the same record list. All state is static, so a new client or disconnect discards what an
 * earlier one found.
 */
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;

/**
 * The constructor starts discovery on a background thread. Service names found are written into
 * MapData strings starting at index textSlot.
 */
public class BtClient extends BtConnection {
  /**
   * Set by the discovery thread; null until discovery ends with at least one record, and null
   * again after disconnect.
   */
  public static String[] serviceNames;
  private static Vector serviceRecords;
  private static Vector remoteDevices;
  private static DiscoveryAgent discoveryAgent;
  private static DiscoveryListener listener;
  private static int textSlot;

  public int getServiceCount() {
    return serviceNames.length;
  }

  public BtClient(final String uuid, final int textSlot) {
    super(DiscoveryAgent.GIAC, uuid);
    serviceRecords = new Vector();
    remoteDevices = new Vector();
    BtClient.discoveryAgent = null;
    // textSlot must be set before initListener starts the thread that reads getTextSlot().
    BtClient.textSlot = textSlot;
    initListener();
  }

  public static boolean disconnect() {
    // The try lets this run before any client was built, while the vectors are still null; the
    // method returns true whatever BtConnection.disconnect reports.
    try {
      BtClient.serviceRecords.removeAllElements();
      BtClient.remoteDevices.removeAllElements();
    } catch (Exception ex) {
    }
    BtClient.discoveryAgent = null;
    BtClient.serviceNames = null;
    textSlot = 0;
    BtConnection.disconnect();
    return true;
  }

  private static void initListener() {
    BtClient.listener = new Listener();
  }

  /**
   * Connects to entry index of serviceRecords. Returns 1 once the connection opens, else 0. An
   * MTU query failure still leaves the link marked connected.
   */
  public int openConnection(final int index) {
    int result = 0;
    if (BtClient.serviceRecords != null) {
      // An index at or past the end of the record list returns 0 without opening anything.
      if (index < BtClient.serviceRecords.size()) {
        // Security argument 0 requires neither authentication nor encryption, and false does not
        // require the local device to be master.
        String connectionURL = ((ServiceRecord) serviceRecords.elementAt(index)).getConnectionURL(0, false);
        try {
          connection = (L2CAPConnection) Connector.open(connectionURL);
        } catch (Exception e) {
          return result;
        }
        try {
          this.receiveMtu = connection.getReceiveMTU();
          transmitMtu = connection.getTransmitMTU();
        } catch (IOException ex) {
        } catch (NullPointerException ex) {
        }
        connected = true;
        dataAvailable = false;
        result = 1;
      }
    }
    return result;
  }

  public static int getTextSlot() {
    return BtClient.textSlot;
  }

  public static DiscoveryAgent setDiscoveryAgent(final DiscoveryAgent discoveryAgent) {
    BtClient.discoveryAgent = discoveryAgent;
    return BtClient.discoveryAgent;
  }

  public static DiscoveryAgent getDiscoveryAgent() {
    return BtClient.discoveryAgent;
  }

  public static Vector getRemoteDevices() {
    return BtClient.remoteDevices;
  }

  public static Vector getServiceRecords() {
    return BtClient.serviceRecords;
  }

  private static class Listener implements DiscoveryListener {
    Listener() {
         new Thread() {
        public void run() {
            BtClient.serviceNames = Listener.this.discoverServices();
          if (BtClient.serviceNames != null) {
            // Name i goes to text slot textSlot + i, so textSlot 5 with two names sets slots 5 and
            // 6; dataAvailable is raised only when at least one name exists.
            for (int i = 0; i < BtClient.serviceNames.length; i++) {
              BtConnection.dataAvailable = true;
              MapData.setText(i + BtClient.getTextSlot(), BtClient.serviceNames[i]);
            }
          }
        }
      }.start();
    }

    /**
     * Returns null if the access code is neither LIAC nor GIAC, if the inquiry cannot start or if
     * the wait is interrupted; otherwise it returns whatever collectServices produces.
     */
    public String[] discoverServices() {
      setDiscoveryAgent(BtConnection.localDevice.getDiscoveryAgent());

      if ((accessCode == DiscoveryAgent.LIAC) || (accessCode == DiscoveryAgent.GIAC)) {
        // The monitor is held from the start, so inquiryCompleted cannot notify before the wait.
        synchronized (this) {
          try {
            final DiscoveryAgent discoveryAgent = getDiscoveryAgent();
            if (!discoveryAgent.startInquiry(accessCode, this)) return null;
          } catch (BluetoothStateException e) {
            return null;
          }

          try {
            wait();
          } catch (InterruptedException ex) {
            BtConnection.connected = false;
            return null;
          }
        }

        return collectServices();
      }

      return null;
    }

    /**
     * Searches one device at a time: each searchServices call is made while holding the monitor
     * and is followed by a wait that serviceSearchCompleted ends. Returns null if there is no
     * service UUID, no device, a search that cannot start or no record. Otherwise name i belongs
     * to record i, which is the index openConnection takes.
     */
    private String[] collectServices() {
      if ((uuids[1] == null) || (getRemoteDevices().size() == 0)) return null;

      final int[] attributes = {256};

      for (int i = 0; i < getRemoteDevices().size(); i++) {
        synchronized (this) {
          try {
            getDiscoveryAgent().searchServices(attributes, uuids, (RemoteDevice) getRemoteDevices().elementAt(i), this);
          } catch (BluetoothStateException e) {
            BtConnection.connected = false;
            return null;
          }

          try {
            wait();
          } catch (InterruptedException ex) {
            BtConnection.connected = false;
            return null;
          }
        }
      }

      String[] serviceNames;
      if (getServiceRecords().size() > 0) {
        serviceNames = new String[getServiceRecords().size()];
        for (int i = 0; i < serviceNames.length; i++) {
          serviceNames[i] = (String) ((ServiceRecord) getServiceRecords().elementAt(i)).getAttributeValue(256).getValue();
        }
      } else {
        serviceNames = null;
      }

      return serviceNames;
    }

    /**
     * A device whose address matches the host of an already stored record is not added.
     */
    public void deviceDiscovered(final RemoteDevice remoteDevice, final DeviceClass deviceClass) {
      boolean known = false;
      for (int i = 0; i < getServiceRecords().size(); i++) {
        if (((ServiceRecord) getServiceRecords().elementAt(i)).getHostDevice().getBluetoothAddress().equals(remoteDevice.getBluetoothAddress())) {
          known = true;
          break;
        }
      }
      if (!known) {
        getRemoteDevices().addElement(remoteDevice);
      }
    }

    /**
     * Keeps only the first record of each batch, and only if no stored record shares its host, so
     * each device adds at most one record.
     */
    public void servicesDiscovered(final int transId, final ServiceRecord[] records) {
      boolean known = false;
      for (int i = 0; i < getServiceRecords().size(); i++) {
        if (((ServiceRecord) getServiceRecords().elementAt(i)).getHostDevice().getBluetoothAddress().equals(records[0].getHostDevice().getBluetoothAddress())) {
          known = true;
          break;
        }
      }
      if (!known) {
        getServiceRecords().addElement(records[0]);
      }
    }

    public void serviceSearchCompleted(final int transId, final int respCode) {
      // Differing counts, such as a device without the service, clear connected; the waiting
      // thread is woken either way.
      if (getServiceRecords().size() != getRemoteDevices().size()) {
        BtConnection.connected = false;
      }
      synchronized (this) {
        notifyAll();
      }
    }

    /**
     * Wakes discoverServices whatever discType reports, so a failed or cancelled inquiry still
     * goes on to the service search.
     */
    public void inquiryCompleted(final int discType) {
      synchronized (this) {
        notifyAll();
      }
    }
  }
}
