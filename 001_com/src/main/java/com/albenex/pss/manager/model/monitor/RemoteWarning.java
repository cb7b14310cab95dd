/*
 * A GENERAL-coded warning that carries a free-text title and description reported for one
 * VdsSiteAccount. Both texts are wrapped in UiBundle keys when read, and the title key also
 * receives the account identifier. A warning's identity is its title plus its account; the
 * description plays no part.
 */
package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link SystemWarning} reported for a remote site account.
 * <p>
 * The title is shown together with the identifier of the site it belongs to.
 *
 */
public class RemoteWarning extends AbstractWarning implements SystemWarning {

	private static final long serialVersionUID = 557352090816674404L;

  private final String title;

	private final String description;

  private final VdsSiteAccount vdsSiteAccount;

  public RemoteWarning(String title, String description, VdsSiteAccount vdsSiteAccount) {
    super(WarningCode.GENERAL);
    this.title = title;
    this.description = description;
		this.vdsSiteAccount = vdsSiteAccount;
  }

	@Override
	public MessageFormatArgs getTitle() {
		// Dereferences vdsSiteAccount, so the account must be non-null. The identifier is the
		// first argument and the raw title the second.
		return Key.RemoteWarningTitle.addArgs(vdsSiteAccount.getIdentifier(), title);
	}

	@Override
	public MessageFormatArgs getDescription() {
		return Key.RemoteWarningDescription.addArgs(description);
	}

	public VdsSiteAccount getVdsSiteAccount() {
		return vdsSiteAccount;
	}

	@Override
	public List<String> getSuggestions() {
		// A new empty list on each call, never null.
		return new ArrayList<>();
	}

	@Override
	public int hashCode() {
		// The class hash times 13, plus the title hash, plus the account hash. Both title and
		// vdsSiteAccount are dereferenced, so both must be non-null.
		return getClass().hashCode() * 13 + title.hashCode() + vdsSiteAccount.hashCode();
	}

	@Override
	public boolean equals(Object object) {
		// Matches equals on title and account only, so two warnings that differ only in
		// description are equal.
		return (object instanceof RemoteWarning)
				&& StringUtil.areEqual(title, ((RemoteWarning) object).title)
				&& vdsSiteAccount.equals(((RemoteWarning) object).vdsSiteAccount);
	}

}
