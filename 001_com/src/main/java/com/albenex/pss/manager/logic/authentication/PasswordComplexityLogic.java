/*
 * Holds the main and the alternate password complexity rule sets in memory, each backed by a
 * database row told apart by its alternate flag. The constructor loads both and saves a default
 * row for whichever is missing, so both cached fields are set once construction ends.
 * updatePasswordComplexity writes new rule objects over the existing rows in one transaction,
 * replaces the cached ones and notifies listeners after commit; importMetadata applies imported
 * metadata to the rows. The rule-text methods pick the set that applies to a subject and render it
 * through the UI bundle.
 */
package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.metadata.PasswordComplexityConfigurationMetadata;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;

import java.util.ArrayList;
import java.util.List;

public class PasswordComplexityLogic extends BaseLogic {
	
	private PasswordComplexity mainComplexity;
	private PasswordComplexity altComplexity;

	public PasswordComplexityLogic(Logic logic, PssServerListenerSet listeners) {
		super(logic, listeners);
		initialisePasswordComplexity();
	}
	
	public boolean isAlternateComplexityAvailable() {
		return altComplexity.isEnabled();
	}

	public PasswordComplexity getPasswordComplexity(PssSubject subject) {
		// The alternate set is used only when there is a subject, the alternate set is enabled,
		// and the subject requires an alternate password; every other case gets the main set.
		boolean alt = subject != null && altComplexity.isEnabled() && subject.requiresAlternatePassword();
		return getPasswordComplexity(alt);
	}

	public PasswordComplexity getPasswordComplexity(boolean alt) {
		return alt ? altComplexity : mainComplexity;
	}

	public List<PasswordComplexity> getComplexityList() {
		// The main set always comes first, then the alternate set.
		return List.of(mainComplexity, altComplexity);
	}

	/**
	 * Reads the row straight from the database instead of returning the cached object.
	 */
	public PasswordComplexity readComplexityFromDb(boolean alt) {
		try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
			return ctxt.db.passwordComplexity.getPasswordComplexity(alt);
		}
	}

	/**
	 * The standard set must be non-null and a different object from the alternate one; these
	 * asserts run only with assertions enabled. A null alternate leaves the stored and cached
	 * alternate set as it was. The cached fields are replaced before commit, while listeners hear
	 * of the change only once the commit succeeds.
	 */
	public void updatePasswordComplexity(PasswordComplexity standardComplexity, PasswordComplexity alternateComplexity) {
		assert standardComplexity != alternateComplexity;
		assert standardComplexity != null;
		
		try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
			List<PasswordComplexity> passwordComplexities = ctxt.db.passwordComplexity.findAll();
			updateComplexity(ctxt, passwordComplexities, standardComplexity, false);
			mainComplexity = standardComplexity;
			if (alternateComplexity != null) {
				updateComplexity(ctxt, passwordComplexities, alternateComplexity, true);
				altComplexity = alternateComplexity;
			}
			ctxt.onCommit(() -> {
				ConfigChangeInfo changes = new ConfigChangeInfo();
				changes.passwordComplexityUpdated = true;
				listeners.fireConfigurationChanged(changes);
			});
			ctxt.commit();					
		}
	}

	/**
	 * Does nothing when no row with the given flag exists. The main set is always forced to
	 * enabled, while the alternate set keeps its own enabled flag.
	 */
	private void updateComplexity(PssHibernateThreadContext ctxt, List<PasswordComplexity> passwordComplexities, PasswordComplexity newComplexity, boolean alt) {
		PasswordComplexity dbComplexity = find(passwordComplexities, alt);
		if (dbComplexity == null) {
			return;
		}
		newComplexity.setAlternate(alt);
		if (!alt) {
			newComplexity.setEnabled(true);
		}
		if (dbComplexity != newComplexity) {			
			// The new object takes over the loaded row's id and version so that the update targets
			// that row. The loaded instance is evicted first so the session does not hold two
			// objects with the same identity.
			newComplexity.copyIdFrom(dbComplexity);
			newComplexity.setVersion(dbComplexity.getVersion());
			ctxt.db.passwordComplexity.evict(dbComplexity); 
			ctxt.db.passwordComplexity.update(newComplexity);
		}
	}
	
	public void importMetadata(PasswordComplexityConfigurationMetadata metadata) {
		try (PssHibernateThreadContext ctxt = getOuterContext(true)) {
			List<PasswordComplexity> passwordComplexities = ctxt.db.passwordComplexity.findAll();
			PasswordComplexity main = find(passwordComplexities, false);
			// When the metadata has no main section, the main row is left unchanged; when it has
			// no alternate section, the alternate row is disabled instead.
			if (main != null) {
				PasswordComplexityConfigurationMetadata.PasswordComplexityMetadata meta = metadata.getMetadata(false);
				if (meta != null) {
					meta.updateEntity(main);
				}
			}
			PasswordComplexity alt = find(passwordComplexities, true);
			if (alt != null) {
				PasswordComplexityConfigurationMetadata.PasswordComplexityMetadata meta = metadata.getMetadata(true);
				if (meta != null) {
					meta.updateEntity(alt);
				}
				else {
					alt.setEnabled(false);
				}
			}
			ctxt.commit();					
		}
	}

	public List<String> getPasswordComplexityRules(UiBundle.Accessor uiBundle, PssSubject subject) {
		// A null subject renders the main rules.
		return getPasswordComplexityRules(uiBundle, subject != null && subject.requiresAlternatePassword());
	}

	public List<String> getPasswordComplexityRules(UiBundle.Accessor uiBundle, boolean useAlternateComplexity) {
		// A request for the alternate rules falls back to the main set when the alternate set is
		// disabled.
		return getPasswordComplexityRules(uiBundle, getPasswordComplexity(useAlternateComplexity && altComplexity.isEnabled()));
	}

	/**
	 * Lines follow a fixed order, and each rule appears only when it is active. For example, with
	 * minLen 8, maxRepeatedChars 0 and checkPreviousPasswords 3, the list holds the minimum-length
	 * line and the previous-passwords line plus any character-class lines. A minimum length of 0
	 * or 1 produces no length line.
	 */
	public List<String> getPasswordComplexityRules(UiBundle.Accessor uiBundle, PasswordComplexity complexity) {
		List<String> passwordRules = new ArrayList<>();
		if (complexity.getMinLen() > 1) {
			passwordRules.add(uiBundle.formatString(UiBundle.Key.PasswordRuleMinimumLength, complexity.getMinLen()));
		}
		if (complexity.isConsiderLowers()) {
			passwordRules.add(uiBundle.getString(UiBundle.Key.PasswordRuleRequiresLower));
		}
		if (complexity.isConsiderUppers()) {
			passwordRules.add(uiBundle.getString(UiBundle.Key.PasswordRuleRequiresUpper));
		}
		if (complexity.isConsiderDigits()) {
			passwordRules.add(uiBundle.getString(UiBundle.Key.PasswordRuleRequiresDigit));
		}
		if (complexity.isConsiderSpecials()) {
			passwordRules.add(uiBundle.getString(UiBundle.Key.PasswordRuleRequiresSpecial));
		}
		if (complexity.isNotUsername()) {
			passwordRules.add(uiBundle.getString(UiBundle.Key.PasswordRuleDisallowUsername));
		}
		if (complexity.getMaxRepeatedChars() > 0) {
			passwordRules.add(uiBundle.formatString(UiBundle.Key.PasswordRuleMaximumRepeat, complexity.getMaxRepeatedChars()));
		}
		if (complexity.getCheckPreviousPasswords() > 0) {
			passwordRules.add(uiBundle.formatString(UiBundle.Key.PasswordRuleCheckPrevious, complexity.getCheckPreviousPasswords()));
		}
		return passwordRules;
	}

	private void initialisePasswordComplexity() {
		// Uses a writable context and commits so that any default rows created below are saved.
		try (PssHibernateThreadContext ctxt = getContext()) {
			List<PasswordComplexity> passwordComplexities = ctxt.db.passwordComplexity.findAll();		
			mainComplexity = initComplexity(passwordComplexities, false, ctxt);
			altComplexity = initComplexity(passwordComplexities, true, ctxt);
			ctxt.commit();
		}
	}

	private PasswordComplexity initComplexity(List<PasswordComplexity> passwordComplexities, boolean alt, PssHibernateThreadContext ctxt) {
		PasswordComplexity c = find(passwordComplexities, alt);
		if (c == null) {
			c = PasswordComplexity.createDefault(alt);
			ctxt.db.passwordComplexity.save(c);
		}
		return c;
	}

	/**
	 * Returns the first row in list order whose flag matches, or null when there is none.
	 */
	private PasswordComplexity find(List<PasswordComplexity> passwordComplexities, boolean alt) {
		return passwordComplexities.stream().filter(pc -> pc.isAlternate() == alt).findFirst().orElse(null);
	}

}
