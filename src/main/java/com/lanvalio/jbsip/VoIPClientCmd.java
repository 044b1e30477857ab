/*
 * Describes one command as an id, a command name and a parameter object, and turns it into JSON
 * text. A Builder fills in a single VoIPClientCmd through register or resetTransport, then toJson
 * serializes it with the shared Gson instance and send passes that text to Baresip.cmd. register
 * copies the account credentials into a RegisterData payload. resetTransport sets only the id and
 * the name, so on a fresh builder data stays null.
 */
package com.lanvalio.jbsip;

import android.support.annotation.Keep;

import com.lanvalio.appkit.GsonUtils;

/* ------------------------------------------------------------------------------------------------ */
/*                                       VoIPClientCmd                                              */
/* ------------------------------------------------------------------------------------------------ */
@Keep
class VoIPClientCmd
{
  private String cid; // The command id
  private String cmd; // The command
  private Object data;// The command parameter(s)

  /**
   * All three fields start as null until the Builder or the setters fill them.
   */
  VoIPClientCmd() {
    this(null, null, null);
  }

  VoIPClientCmd(String cmd, Object data, String cid) {
    this.cid = cid;
    this.cmd = cmd;
    this.data = data;
  }

  String getId() {
    return cid;
  }

  /**
   * Each setter returns this so that the Builder can chain id, name and data in one statement.
   */
  VoIPClientCmd setId(String cid) {
    this.cid = cid;
    return this;
  }

  String getCmd() {
    return cmd;
  }

  VoIPClientCmd setCmd(String cmd) {
    this.cmd = cmd;
    return this;
  }

  Object getData() {
    return data;
  }

  VoIPClientCmd setData(Object data) {
    this.data = data;
    return this;
  }

  static class Builder {
    final VoIPClientCmd cmd;

    Builder() {
      cmd = new VoIPClientCmd();
    }

    /**
     * Calling register and then resetTransport on the same builder keeps the RegisterData payload,
     * because resetTransport does not clear data.
     */
    Builder register(VoIPAccount account, String cmdId) {
      VoIPClientCmd.RegisterData data = new VoIPClientCmd.RegisterData(account.displayname(),
                                                                       account.authname(),
                                                                       account.authpassword(),
                                                                       account.domain());
      cmd.setId(cmdId)
         .setCmd("REGISTER")
         .setData(data);
      return this;
    }

    Builder resetTransport(VoIPAccount account, String cmdId) {
      cmd.setId(cmdId)
         .setCmd("RESET_TRANSPORT");
      return this;
    }

    String toJson() {
      return GsonUtils.mGson.toJson(cmd);
    }

    /**
     * Returns the builder, so a caller can send the same command more than once.
     */
    Builder send() {
      Baresip.cmd(toJson());
      return this;
    }
  }

  /**
   * Registration data structure
   */
  static class RegisterData{
    final String user;
    final String domain;
    final String dispname;
    final String password;

    RegisterData(String displayname, String username, String password, String hostname) {
      this.user = username;
      this.domain = hostname;
      this.dispname = displayname;
      this.password = password;
    }
  }
}
