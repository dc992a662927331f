// Stand-in for the device SDK's local RPC (vendor native SDK, served by no registry): plain JSON datagrams to the device's UDP port 54321, which the speaker stand-in answers.
package com.xiaomi.miio;

import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * One datagram out, one back. An RPC is sent as {"stamp":..,"token":..,"request":<request>}; the
 * device's reply is handed over as it came. Failures on this side arrive as {"code":-1,"message":..}.
 */
public class MiioLocalAPI {
    public static final int PORT = 54321;

    public static void async_rpc(final String ip, final String request, final long stamp, final String token, final MiioLocalRpcResponse response) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String reply;
                try {
                    reply = exchange(ip, new JSONObject().put("stamp", stamp).put("token", token).put("request", new JSONObject(request)).toString());
                } catch (Exception e) {
                    reply = "{\"code\":-1,\"message\":" + JSONObject.quote(String.valueOf(e)) + "}";
                }
                response.onResponse(reply);
            }
        }).start();
    }

    /** Sends a message to ip:54321 and returns the answer, waiting up to 5 s. */
    public static String exchange(String ip, String message) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(5000);
            byte[] out = message.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(out, out.length, InetAddress.getByName(ip), PORT));
            DatagramPacket in = new DatagramPacket(new byte[65507], 65507);
            socket.receive(in);
            return new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
        }
    }
}
