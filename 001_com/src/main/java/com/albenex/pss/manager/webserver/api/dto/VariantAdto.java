/*
 * Exposes a Variant through four nullable fields: text, date, timestamp and checkbox. getVariant
 * rebuilds a Variant from the first non-null field in that order. Equality compares the rebuilt
 * Variants instead of the raw fields.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.util.ObjectUtil;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.time.LocalDate;
import java.util.Date;

@XmlRootElement(name = "VariantAdto")
public class VariantAdto {
	@Schema(description="Text value")
	public String text;

	@Schema(description="Date value")
	public LocalDate date;

	@Schema(description="Timestamp value")
	public Date timestamp;

	@Schema(description="Checkbox value")
	public Boolean bool;

	protected VariantAdto() { }
		
	public VariantAdto(Variant v) {
		this.text = v.getText();
		this.date = v.getDate();
		this.timestamp = v.getTimestamp();
		this.bool = v.getBool();
	}

	public static VariantAdto forVariant(Variant v) {
		return v == null ? null : new VariantAdto(v);
	}

	/**
	 * Later fields are ignored once an earlier one is set. A false checkbox gives null, the same
	 * result as an all-null object, so an instance with bool false equals an empty one.
	 */
	public Variant getVariant() {
		if (text != null)
			return Variant.text(text);
		else if (date != null)
			return Variant.date(date);
		else if (timestamp != null)
			return Variant.timestamp(timestamp);
		else if (bool != null)
			return bool.booleanValue() ? Variant.bool(true) : null;
		else
			return null;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		else if (!(o instanceof VariantAdto))
			return false;

		return ObjectUtil.areEqual(getVariant(), ((VariantAdto)o).getVariant());
	}

	@Override
	public String toString() {
		Variant v = getVariant();
		// When no Variant can be rebuilt, the raw fields are printed so that a false checkbox
		// still shows.
		if (v == null)
			return String.format("VariantAdto{ tx=%s, d=%s, ts=%s, b=%s }", text, date, timestamp, bool);
		else 
			return v.toString();
	}
}
