/*
 * Performs one file-transfer handshake with the server over a given network. It sends the client
 * UUID joined to a continue-request marker, reads one reply line, and maps that reply to an
 * outcome. A fault reply, an unrecognized reply, a closed connection or an IOException each lead
 * to handleFileTransferFailure. A correct reply starts the instant-message request and its timer,
 * but only while needRequestInstantMsg is set. The finally block always closes the streams and
 * socket and unregisters the callback that started the task.
 */
package com.talriza.wifiplay.utils;

import android.net.Network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * request file transfer是耗时操作，所以只能把功能放到worker thread里执行。
 */
class FileTransferTask implements Runnable {
    final FileTransferNetworkCallback networkCallback;
    final Network network;

    FileTransferTask(FileTransferNetworkCallback networkCallback, Network network) {
        this.networkCallback = networkCallback;
        this.network = network;
    }

    @Override
    public void run() {
        Socket clientFileTransferSocket = null;
        OutputStream clientFileTransferOutputStream = null;
            InputStream clientFileTransferInputStream = null;
            BufferedReader clientFileTransferReader = null;
            try {
                clientFileTransferSocket = network.getSocketFactory().createSocket(InetAddress.getByName(networkCallback.messenger.serverIp), networkCallback.messenger.fileTransferPort);
                clientFileTransferOutputStream = clientFileTransferSocket.getOutputStream();
                // No newline is appended here, unlike the emoji JSON. For a UUID u, the payload is
                // exactly the UTF-8 bytes of "u:msgRequestContinueFileTransfer".
                byte[] buffer = (networkCallback.messenger.clientUuid + ":msgRequestContinueFileTransfer").getBytes(StandardCharsets.UTF_8);
                clientFileTransferOutputStream.write(buffer, 0, buffer.length);
                clientFileTransferOutputStream.flush();

                clientFileTransferInputStream = clientFileTransferSocket.getInputStream();
                clientFileTransferReader = new BufferedReader(new InputStreamReader(clientFileTransferInputStream, StandardCharsets.UTF_8));
                // readLine blocks until the server sends a line or closes the connection. A close
                // returns null, which falls through to the final else branch.
                String str = clientFileTransferReader.readLine();
                // The match uses contains, so the marker may appear anywhere in the reply line.
                if (str != null && str.contains("msgS2CClientRequestMsgIsFault")) {
                    LogUtils.logDebug("FileTransferTag", "requestFileTransfer MSG_S2C_CLIENT_REQUEST_MSG_IS_FAULT");
                    networkCallback.messenger.handleFileTransferFailure();
                } else // 正确
                    if (str != null && str.contains("msgS2CClientRequestMsgIsCorrect")) {
                        // After the request, the flag is cleared, so later correct replies skip
                        // this block until something sets it again.
                        if (networkCallback.messenger.needRequestInstantMsg) {
                            LogUtils.logDebug("ClientThreadPool", "udpTag requestInstantMsg in requestFileTransfer");
                            networkCallback.messenger.requestInstantMsg(new boolean[]{true});
                            networkCallback.messenger.needRequestInstantMsg = false;
                            LogUtils.logDebug("ClientThreadPool", "clientUdpTag sendInstantMsgTimer startScheduleSendUdpMsg");
                            networkCallback.messenger.startSendInstantMsgTimer();
                        }
                    } else {
                        LogUtils.logDebug("FileTransferTag", "requestFileTransfer why exception instance shown?");
                        networkCallback.messenger.handleFileTransferFailure();
                    }
            } catch (IOException e) {
                // Connect, write and read failures all arrive here. The listener is null-checked
                // before it is told.
                networkCallback.messenger.notifyExceptionType(2);
                final String message = e.getMessage();
                if (networkCallback.messenger.listener != null) {
                    networkCallback.messenger.listener.onError("requestFileTransfer异常:" + message);
                }

                // 出错后稍作等待再继续处理
                try {
                    // Processing resumes after about 40 ms even if the sleep is interrupted,
                    // because the interruption is only printed.
                    Thread.sleep(40);
                } catch (InterruptedException exception) {
                    exception.printStackTrace();
                }
                LogUtils.logDebug("FileTransferTag", "requestFileTransfer IOException:" + message);
                e.printStackTrace();
                // The failure handler runs after the pause, so it is reached in the same way for
                // every IOException.
                networkCallback.messenger.handleFileTransferFailure();
            } finally {
                // Closing order is reader, input stream, output stream, then socket. Anything not
                // yet opened when a step failed is passed as null.
                StreamCloser.closeQuietly(clientFileTransferReader, clientFileTransferInputStream,
                        clientFileTransferOutputStream, clientFileTransferSocket);
                LogUtils.logDebug("TestConnectivityManager", "requestFileTransfer finally unregisterNetworkCallback");
                // This runs after every outcome, so each callback is released once its single task
                // ends.
                networkCallback.messenger.unregisterNetworkCallback(networkCallback.connectivityManager, networkCallback.callback);
            }
        }
}
