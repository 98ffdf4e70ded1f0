/*
 * Runs a two-sided LAN discovery handshake through DiscoveryNetwork: advertising multicasts a UDP
 * endpoint this device listens on, while discovering listens for multicasts and for TCP at
 * hostInfo. Network events return as Message codes through PartyMessageHandler on the main looper,
 * and onMessage reacts to each. It answers a peer endpoint with hostInfo over single UDP, answers
 * an endpoint with this device's PartyDetails over TCP, and reports PartyDetails from a new IP to
 * the listener once. Ready flags set and cleared by codes 1005/1006 and 1003/1004 trigger
 * onBothReady, and an idle reset once both are cleared.
 */
package com;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.talriza.wifiplay.model.POJOMessage;

import java.util.ArrayList;
import java.util.List;

public class PartyDiscoveryManager implements PartyMessageHandler.MessageCallback {

    private static final String TAG = "PartyDiscoveryManager";

    /**
     * All callbacks come from onMessage or the start/stop methods. Since the handler uses the main
     * looper, message-driven callbacks run on the main thread.
     */
    public  interface PartyDiscoveryListener{
        void onAdvertiseStarted();
        void onAdvertiseStopped();
        void onPeerFound(PartyDetails details);
        void onBothReady();
        void onStateReset();
    }

    private PartyDiscoveryListener listener;
    private Context context;
    /**
     * Set by startDiscovering and cleared by resetIfIdle; while null, case 1002 sends no UDP
     * reply.
     */
    private PartyEndpoint hostInfo;
    private boolean advertising = false;
    private boolean discovering = false;
    private boolean clientReady = false;
    private boolean serverReady = false;
    private Gson mosGson = new Gson();
    private PartyMessageHandler messageHandler;
    private DiscoveryNetwork transport;
    /**
     * IPs of peers whose details were already reported. It is matched case-insensitively and
     * emptied only by resetIfIdle.
     */
    private List<String> knownIps = new ArrayList<>();

    private void rememberIp(String ip) {
        knownIps.add(ip);
    }

    private boolean isKnownIp(String ip) {
        for (String savedIp : knownIps) {
            if (savedIp.equalsIgnoreCase(ip)) {
                return true;
            }
        }
        return false;
    }

    private void forgetIps() {
        knownIps.clear();
    }

    /**
     * Fires only when both flags are true. A repeated 1005 or 1006 while both stay true fires
     * onBothReady again.
     */
    private void notifyBothReady() {
        if (clientReady && serverReady) {
            if (listener != null) {
                listener.onBothReady();
            }
        }
    }

    /**
     * Runs only when both ready flags are false, e.g. 1003 after 1004. It drops the remembered IPs
     * and hostInfo, so peers can be reported again.
     */
    private void resetIfIdle() {
        if (!serverReady && !clientReady) {
            discovering = false;
            forgetIps();
            hostInfo = null;
            if (listener != null) {
                listener.onStateReset();
            }
        }
    }


    /**
     * The advertising flag makes repeated calls no-ops, so onAdvertiseStopped fires once per
     * start.
     */
    public void stopAdvertising() {
        if (!advertising) {
            return;
        }
        advertising = false;
        transport.stopMulticastSending();
        transport.stopSingleUdpReceiving();
        if (listener != null) {
            listener.onAdvertiseStopped();
        }
    }

    public  void stopDiscovering(){
        if (!discovering) {
            return;
        }
        discovering = false;
        Log.d(TAG,"stopDiscoverParty");
        transport.stopMulticastReceiving();
        transport.stopTcpReceiving();
    }


    /**
     * Builds a fresh endpoint from a free port and the local IP. That endpoint is where TCP
     * details are received and what case 1002 sends to peers.
     */
    public void startDiscovering() {
        if (discovering) {
            return;
        }
        discovering = true;
        int port = transport.findFreePort();
        String ip = transport.getLocalIpAddress(context);
        hostInfo = new PartyEndpoint(ip, port);
        transport.startMulticastReceiving();
        transport.startTcpReceiving(hostInfo);
    }

    /**
     * The same receiver endpoint is both listened on by single UDP and placed in the multicast
     * payload, so peers reply to where this device listens.
     */
    public void startAdvertising() {
        if (advertising) {
            return;
        }
        advertising = true;
        int port = transport.findFreePort();
        String localIp = transport.getLocalIpAddress(context);
        PartyEndpoint receiver = new PartyEndpoint(localIp, port);
        transport.startSingleUdpReceiving(receiver);
        POJOMessage multicastPayload = new POJOMessage("lk", receiver);
        transport.startMulticastSending(multicastPayload);
        if (listener != null) {
            listener.onAdvertiseStarted();
        }
    }

    public PartyDiscoveryManager(Context context) {
        this.context = context;
        // The handler holds this manager only weakly, so messages arriving after the manager is
        // collected are dropped.
        messageHandler = new PartyMessageHandler(Looper.getMainLooper(), this);
        transport = new DiscoveryNetwork(context, messageHandler);
    }

    public void setListener(PartyDiscoveryListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMessage(Message msg) {
        int type = msg.what;
        Log.d(TAG, "type:" + type);
        // Only JsonSyntaxException is caught in the parsing cases; other exceptions leave
        // onMessage.
        switch (msg.what) {
            case 2000: {
                Log.d(TAG,"stopDiscoverParty()");
                stopDiscovering();
            }
            break;
            case 1000: {//收到，单播信息，交换详细信息
                Log.d(TAG,"PARTY_DISCOVERY_SERVER_RECEIVE_SINGLE_UDP");
                //交换客户端和服务端，各自的信息
                try {
                    // When no TrackInfo can be built, nothing is sent and onMessage returns.
                    TrackInfo trackInfo = TrackInfo.gainServerPartyInfo();
                    if (trackInfo == null) {
                        return;
                    }

                    String simpleInfo = msg.obj.toString();
                    // msg.obj is read as the JSON of the peer endpoint that receives the TCP
                    // reply.
                    PartyEndpoint remoteReceiverInfo = mosGson.fromJson(simpleInfo, PartyEndpoint.class);

                    PartyDetails detailsContent = new PartyDetails();//构建启动服务，作为请求连接的对象
                    detailsContent.ip = transport.getLocalIpAddress(context);
                    detailsContent.qrCode = trackInfo.getQrCode();

                    detailsContent.songTitle = trackInfo.getTitle();
                    detailsContent.songArtist = trackInfo.getArtist();
                    if (trackInfo.getAlbumData() != null) {
                        detailsContent.coverImage = trackInfo.getAlbumData();
                    }

                    POJOMessage messageExtra = new POJOMessage("pt", detailsContent);
                    transport.sendTcpMessage(remoteReceiverInfo, messageExtra);
                    Log.d(TAG, "serverSendSingleUdp");
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
            break;
            case 1001:
                try {
                    // msg.obj is turned back into JSON and then parsed, so any object with
                    // matching serialized names becomes a PartyDetails.
                    String json = mosGson.toJson(msg.obj);
                    PartyDetails details = mosGson.fromJson(json, PartyDetails.class);

                    boolean isExist = isKnownIp(details.ip);
                    Log.d(TAG, "isExist--------->"+isExist+"   ip:"+ details.ip);
                    // Each IP is remembered on its first report, so a repeated report from the
                    // same IP is ignored until resetIfIdle.
                    if (!isExist) {
                        rememberIp(details.ip);
                        if (listener != null) {
                            listener.onPeerFound(details);
                        }
                    }

                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                break;
            case 1002://接受其他节点的组播信息，启动单播连接
            {
                try {
                    String simpleInfo = msg.obj.toString();
                    PartyEndpoint remoteReceiverInfo = mosGson.fromJson(simpleInfo, PartyEndpoint.class);
                    // A peer whose details were already reported gets no further UDP reply.
                    boolean isExist = isKnownIp(remoteReceiverInfo.ip);
                    if (isExist) {
                        return;
                    }

                    if(hostInfo != null){
                        POJOMessage pojoMessage = new POJOMessage("lk", hostInfo);
                        transport.sendSingleUdpMessage(remoteReceiverInfo, pojoMessage);
                    }

                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }

            }
            break;
            case 1005:
                // Each ready code sets one flag; the matching clear code (1003 or 1004) unsets it
                // and may reset all state.
                serverReady = true;
                notifyBothReady();
                break;

            case 1003:
                serverReady = false;
                resetIfIdle();
                break;
            case 1006:
                clientReady = true;
                notifyBothReady();
                break;
            case 1004:
                clientReady = false;
                resetIfIdle();
                break;
        }
    }
}
