package net.alremex.appshop.renault.lsf.service;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;

import javax.inject.Inject;
import javax.inject.Named;

import net.alremex.appshop.renault.lsf.state.AppState;
import net.alremex.appshop.renault.lsf.ui.preference.PreferenceControllerImpl;
import net.alremex.appshop.renault.lsf.ui.preference.PreferenceModelViewImpl;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class R2d2ServiceImpl {

    // LOG
    private static final Logger LOG = LoggerFactory.getLogger(R2d2ServiceImpl.class);

    private static final String BROADCAST_MESSAGE_SEPARATOR = "/";
    private static final String BASE_URL = "http://";
    private static final String CATALOG_NAME = "catalog.xml";
    private static final String PATH = "/r2d2-webapp/rlink2_downloads";

    // SOCKET
    /**
     * Time in milliseconds before timeout receiving packet
     */
    @Inject @Named("socketTimeout")
    private String socketTimeout;

    /**
     * UDP port for broadcasting
     */
    @Inject @Named("broadcastPort")
    private String broadcastPort;

    /**
     * UDP port for receiving
     */
    @Inject @Named("receivingPort")
    private String receivingPort;

    /**
     * Broadcast message to send to server to ask for presence
     */
    @Inject @Named("broadcastMessage")
    private String broadcastMessage;

    /**
     * Broadcast message used by server to confirm its presence
     */
    @Inject @Named("broadcastResponseMessage")
    private String broadcastResponseMessage;

    // SERVICE
    @Inject
    private AppState appState;
    
    @Inject
    private PreferencesServiceImpl preferencesService;

    /**
     * Check in all network if an R2D2 server is available
     * 
     * @return true if an R2D2 server was found
     */
    public boolean lookingForR2D2() {

        Integer broadcastPortInt = Integer.parseInt(broadcastPort);
        Integer receivePortInt = Integer.parseInt(receivingPort);

        // Networks interfaces and broadcasts addresses
        HashMap<InetAddress, NetworkInterface> broadcastMap = new HashMap<>();

        byte[] sendData = broadcastMessage.getBytes();
        Boolean r2d2Found = false;
        Integer maxRetry = 3;
        Integer nbRetry = 0;

        // Open socket
        try (DatagramSocket socket = new DatagramSocket(receivePortInt)) {

            // Configure socket
            socket.setBroadcast(true);

            // Set socket timeout
            socket.setSoTimeout(Integer.parseInt(socketTimeout));

            // All interfaces
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces.hasMoreElements()) {
                final NetworkInterface networkInterface = interfaces.nextElement();

                // Eliminate localhost interfaces
                if (networkInterface.isLoopback() || !networkInterface.isUp()) {
                    continue; // Don't want to broadcast to the loopback interface
                }

                // Add broadcast addresses for this interface
                for (final InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                    // Broadcast of current interface
                    InetAddress broadcast = interfaceAddress.getBroadcast();
                    // Null for IPV6 interface (do not manage it) or localhost previously removed
                    if (null != broadcast) {
                        broadcastMap.put(broadcast, networkInterface);
                    }
                }
            }

            DatagramPacket receivePacket = null;

            // Loop on: all network interface -> broadcast message-> wait for response
            // Exit when we receive a valid response or when the number of retries is over limit
            while (!r2d2Found && nbRetry < maxRetry) {
                // Send message to all broadcast interfaces
                for (Map.Entry<InetAddress, NetworkInterface> entry : broadcastMap.entrySet()) {
                    final InetAddress broadcast = entry.getKey();
                    final NetworkInterface networkInterface = entry.getValue();

                    // Send packet
                    try {
                        final DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, broadcast, broadcastPortInt);
                        socket.send(sendPacket);
                    } catch (Exception e) {
                        LOG.error("Send packet - Exception", e);
                    }
                    LOG.info("Request packet sent to: {} ; Interface: {} ; Port: {}", broadcast.getHostAddress(), networkInterface.getDisplayName(), broadcastPortInt);
                }

                LOG.info("Done looping over all network interfaces. Now waiting for a reply!");

                // Wait for a response
                byte[] recvBuf = new byte[15000];
                receivePacket = new DatagramPacket(recvBuf, recvBuf.length);
                try {
                    while (!r2d2Found) {
                        LOG.debug("Listening after broadcast on port {}", receivePortInt);
                        socket.receive(receivePacket);

                        if (receivePacket.getAddress() != null) {
                            LOG.debug("Broadcast response from server: " + receivePacket.getAddress().getHostAddress());

                            // Check if the message is correct
                            String message = new String(receivePacket.getData(), 0, receivePacket.getLength()).trim();
                            LOG.debug("Returned message : {}", message);
                            if (message.startsWith(broadcastResponseMessage)) {
                                String[] messageSplitted = message.split(BROADCAST_MESSAGE_SEPARATOR);
                                if (3 == messageSplitted.length) { // R2D2 - IP - PORT
                                    LOG.debug("masterIpAddress = {}, applicativePort = {}", messageSplitted[1], messageSplitted[2]);
                                    // Get IP and port
                                    String url = BASE_URL.concat(messageSplitted[1]).concat(":").concat(messageSplitted[2].concat(PATH));

                                    // Save R2D2 information
                                    PreferenceModelViewImpl preferences = (PreferenceModelViewImpl) preferencesService.getPreferences();
                                    preferences.dealerRepoUrlProperty().setValue(url);
                                    preferencesService.savePreferences(preferences);
                                    
                                    // push it to the global state
                                    appState.r2d2Url.set(url);
                                    
                                    r2d2Found = true;
                                } else {
                                    LOG.info("The returned message has a wrong format. It will be ignored.");
                                }
                            }
                        }
                    }
                } catch (SocketTimeoutException e) {
                    LOG.error("Timeout occurs during UDP processing. No R2D2 Master found!!!", e);
                    nbRetry++;
                } catch (IOException e) {
                    LOG.error("Receive packet - IOException", e);
                    nbRetry++;
                }
            }
        } catch (SocketException e) {
            LOG.error("SocketException", e);
        } catch (BackingStoreException e) {
            LOG.error("BackingStoreException", e);
        }
        return r2d2Found;
    }

	/**
     * Make an HEAD request on catalog to check if the repo exists
	 * @param dealerRepoUrl
     * @return true if the repo is readable, false otherwise
	 */
	public boolean verifyDealerRepositoryAccessible(String dealerRepoUrl) {

        // It's useless to attempt a connection if the url is not safe or properly formatted
        if (!StringUtils.isEmpty(dealerRepoUrl) && PreferenceControllerImpl.urlValidator.isValid(dealerRepoUrl)) {
            appState.r2d2Url.set(dealerRepoUrl); // push it to the global state

            // Create response
            OkHttpClient okHttpClient = new OkHttpClient.Builder().build();
            Request.Builder requestBuilder = new Request.Builder().url(dealerRepoUrl + "/" + CATALOG_NAME).head();

            try (Response response = okHttpClient.newCall(requestBuilder.build()).execute()) {
                if (response.isSuccessful()) {
                    return true;
                }
                throw new IOException(response.message());
            } catch (IOException e) {
                LOG.error("Could not make a HEAD\u00a0request on catalog", e);
                return false;
            }
        }
        
        return false;
	}
}
