package com.rennelor.comm.platform.relay;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class RelayFileWorker2 extends RelayWorker
{
    static Log log = LogFactory.getLog(RelayFileWorker2.class);

    public void run()
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(ClientListener.BUFFER_SIZE);
            PrintStream ps = new PrintStream(baos);
            if (usesUserMap)
            {
                RelayFileWorker2 userH = (RelayFileWorker2) fileMap.get(retrievedIp);

                peerSocket = userH.getSocket();
                userH.setClosed(true);

                sleep(200);

                log.info("getting socket for "+retrievedIp+" socket is "+peerSocket);
                DataInputStream din = new DataInputStream(socket.getInputStream());
                DataOutputStream dout = new DataOutputStream(socket.getOutputStream());

                log.info("here.......in sender");
                byte b[] = new byte[ClientListener.BUFFER_SIZE];
                int bytesRead = 0, bytesTot = 0, count = 0, len = 0;
                log.info("here.......in sender1");

                bytesRead = din.read(b, 0, ClientListener.BUFFER_SIZE);
                log.info("in run....:"+bytesRead);
                BufferedReader bInp = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(b)));
                String line;
                String fileName = (line = bInp.readLine()).trim();
                log.info("file name is "+fileName);
                String fileSender = (line = bInp.readLine()).trim();
                log.info("file sender is "+fileSender);
                String fileLen = (line = bInp.readLine()).trim();
                log.info("file length is "+fileLen);
                log.info("size here is "+(fileName.length() + fileLen.length()));
                // header length: the three lines plus their line terminators
                len = fileName.getBytes().length + fileSender.length() + fileLen.length() + 6;
                DataOutputStream dos = new DataOutputStream(peerSocket.getOutputStream());
                dos.write(b, 0, len);
                log.info("writing "+len+" bytes");
                dos.flush();

                byte temp[] = new byte[ClientListener.BUFFER_SIZE];
                DataInputStream reqDis = new DataInputStream(peerSocket.getInputStream());
                int replyRead = reqDis.read(temp, 0, ClientListener.BUFFER_SIZE);
                bInp = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(temp)));
                line = bInp.readLine();
                String currLen = line.trim();
                log.info("file current length at client side is "+currLen);
                dout.write(temp, 0, replyRead);

                if (Integer.parseInt(currLen) < Integer.parseInt(fileLen))
                {
                    if ((bytesRead - len) > 0)
                    {
                        log.info("writing "+(bytesRead-len)+" bytes");
                        dos.write(b, len, (bytesRead - len));
                        bytesTot += (bytesRead - len);
                        dos.flush();
                    }
                    reqDis = new DataInputStream(socket.getInputStream());
                    while ((bytesRead = reqDis.read(b, 0, ClientListener.BUFFER_SIZE)) > 0)
                    {
                        dos.write(b, 0, bytesRead);
                        dos.flush();
                        log.info("writing "+(bytesRead)+" bytes");
                        bytesTot += bytesRead;
                        log.info("#"+count++ +" buf[0]"+b[0]+"read:"+bytesRead+" total:"+bytesTot);
                    }

                    dos.flush();
                }
                synchronized (userMap)
                {
                    userMap.remove(userName);
                }
            }

            else
            {
                DataOutputStream dout = new DataOutputStream(socket.getOutputStream());
                PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                while (closed == false)
                {
                    log.debug("\n"+userName+" wait in file recv thread......"+socket+" thread is "+this.toString());
                    log.debug(new Boolean(socket.isConnected()));
                    sleep(200);
                }
                out.println("READY");
                out.flush();

            }
        }
        catch (SocketException e)
        {
            log.info("file recv relay thread Client disconnected..."+userName);
            disconnect();
        }
        catch (Exception et)
        {
            et.printStackTrace(System.err);
        }
    }

    RelayFileWorker2(String user, String retrievedIp, Socket socket, HashMap userMap, HashMap fileMap)
    {
        super(user, retrievedIp, socket, userMap, fileMap);
    }

    RelayFileWorker2(String userName, Socket socket, HashMap userMap, HashMap fileMap)
    {
        super(userName, socket, userMap, fileMap);

    }
}
