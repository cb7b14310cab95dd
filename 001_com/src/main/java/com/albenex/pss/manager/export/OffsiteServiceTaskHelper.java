/*
 * Lets an offsite export task be given a Box API connection.
 */
package com.albenex.pss.manager.export;

import com.box.sdk.BoxDeveloperEditionAPIConnection;

public interface OffsiteServiceTaskHelper
{

   void setBoxClient( BoxDeveloperEditionAPIConnection boxClient );

}
