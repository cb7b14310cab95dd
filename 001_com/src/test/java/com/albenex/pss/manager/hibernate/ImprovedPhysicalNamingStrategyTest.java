package com.albenex.pss.manager.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.hibernate.boot.model.naming.Identifier;
import org.junit.jupiter.api.Test;

class ImprovedPhysicalNamingStrategyTest {

	@Test
	void logicalNamesBecomeLowerCaseUnderscoreNames() {
		ImprovedPhysicalNamingStrategy s = ImprovedPhysicalNamingStrategy.INSTANCE;
		assertEquals("video_file", s.toPhysicalTableName(Identifier.toIdentifier("VideoFile"), null).getText());
		assertEquals("file_space_id", s.toPhysicalColumnName(Identifier.toIdentifier("fileSpaceId"), null).getText());
		assertEquals("grid_master_settings", s.toPhysicalColumnName(Identifier.toIdentifier("grid_master_settings"), null).getText());
		assertEquals("urlid", s.toPhysicalColumnName(Identifier.toIdentifier("URLId"), null).getText());
	}
}
