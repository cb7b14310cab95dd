/*
 * Holds a JSON Web Signature in general JSON serialization, mapped by Gson: one payload and a list
 * of signature entries, each with protected headers, a header and a signature.
 */
package com.albenex.pss.util.jose;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** A JSON Web Signature in general JSON Serialisation form */
public class JwsJson {

  public String payload;

  public List<Signature> signatures;

  public JwsJson(int signaturesInitialCapacity) {
    signatures = new ArrayList<>(signaturesInitialCapacity);
  }
  
  protected JwsJson() {
    // For GSON
  }
  
  public void addSignature(String protectedHeaders, String signature) {
    signatures.add(new Signature(protectedHeaders, signature));
  }
  
  public static class Signature {
    /**
     * Maps the JSON member protected, which is a Java keyword, onto protected_.
     */
    @SerializedName("protected")
    public String protected_;
    public String header;
    public String signature;
    
    protected Signature() {
      // For GSON
    }
    
    public Signature(String protectedHeaders, String signature) {
      protected_ = protectedHeaders;
      this.signature = signature;
    }
  }

}
