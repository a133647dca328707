/*
 * Maps a one-letter action code to a ChannelManager call: "P" resets the mode, "E" enables it, and
 * other codes do nothing.
 */
package com.rennelor.util;

import com.rennelor.comm.platform.channel.ChannelManager;

public class ActionRouter {

  public static void route(String userName, String action){
    if(action.equals("P")){
      ChannelManager.resetMode();
    }else if(action.equals("E")){
      ChannelManager.enableMode();
    }
  }

  public static void main(String[] args) {
    new ActionRouter();
  } 
}
