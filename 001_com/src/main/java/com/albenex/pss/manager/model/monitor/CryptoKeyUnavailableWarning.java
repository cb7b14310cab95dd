/*
 * Reports a crypto key file that is missing or invalid as a HIGH-level warning. The missing flag
 * picks both the warning code and the phrase inserted into the description. The description is
 * built once, in the constructor. Equality depends only on the class, with a fixed hash, so a
 * missing-key and an invalid-key warning count as the same AppMonitor entry.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.manager.Brand;

import java.util.List;

public class CryptoKeyUnavailableWarning extends AbstractWarning implements SystemWarning
{
    private static final long serialVersionUID = -5788964915940015624L;

    private final MessageFormatArgs description;

    public CryptoKeyUnavailableWarning(Object keyfile, boolean missing)
    {
        super(missing ? WarningCode.CRYPTO_KEY_MISSING : WarningCode.CRYPTO_KEY_INVALID, WarningLevel.HIGH);
        // Arguments in order: key file, missing or invalid phrase, companion app name, badge name;
        // for example missing=true inserts the CryptoKeyUnavailableWarningMissing text as the
        // second argument.
        description = Key.CryptoKeyUnavailableWarningDescription.addArgs(keyfile, missing ? Key.CryptoKeyUnavailableWarningMissing.noArgs() : Key.CryptoKeyUnavailableWarningInvalid.noArgs(), Brand.getCompanionAppName(), Brand.getVideoBadgePss4Name());
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof CryptoKeyUnavailableWarning;
    }

    @Override
    public int hashCode()
    {
        // A constant hash stays consistent with the class-only equals above.
        return 28395732;
    }

    @Override
    public MessageFormatArgs getTitle()
    {
        return Key.CryptoKeyUnavailableWarningTitle.noArgs();
    }

    @Override
    public MessageFormatArgs getDescription()
    {
        return description;
    }

    @Override
    public List<String> getSuggestions()
    {
        return null;
    }
}
