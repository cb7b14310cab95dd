/*
 * Derives Hibernate's implicit names for unique and foreign key constraints when no explicit name
 * is given. Unique key names are built from the table and column names turned from camel case into
 * lower case with underscores, cut to 59 characters and ended with "_key". Foreign key names come
 * from a fixed lookup of table-and-column keys when one matches, and otherwise from a hex name
 * built from string hash codes. An explicit foreign key name from the mapping always wins over
 * both.
 */
package com.albenex.pss.manager.hibernate;

import static java.util.Map.entry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.model.naming.ImplicitForeignKeyNameSource;
import org.hibernate.boot.model.naming.ImplicitNamingStrategyJpaCompliantImpl;
import org.hibernate.boot.model.naming.ImplicitUniqueKeyNameSource;

/**
 * An extension of {@link ImplicitNamingStrategyJpaCompliantImpl} that shortens unique
 * constraint names and keeps existing foreign key names.
 */
public class ImprovedImplicitNamingStrategy extends ImplicitNamingStrategyJpaCompliantImpl {
	private static final long serialVersionUID = 8821663382504221288L;
	
	/**
	 * Shared instance for handing to Hibernate configuration; the constructor reads no state, so
	 * creating it before the static lookup map is initialised is harmless.
	 */
	public static ImprovedImplicitNamingStrategy INSTANCE = new ImprovedImplicitNamingStrategy();
	
	/**
	 * Builds "<table>_<col1>_<col2>..._key" from underscored names, e.g. table "pssUser" with
	 * column "loginName" gives "pss_user_login_name_key".
	 */
	@Override
	public Identifier determineUniqueKeyName(ImplicitUniqueKeyNameSource source) {
		// Unique constraint names end in _key.
		
		StringBuilder sb = new StringBuilder(addUnderscores(source.getTableName().getText()));
		// Columns are appended in the order the source gives them, so the same columns in another
		// order give a different name.
		for (Identifier column : source.getColumnNames()) {			
			sb.append("_").append(addUnderscores(column.getText()));
		}
		
		// Make sure the name of the constraint is of a reasonable length.
		if (sb.length() > 59) {
			// Keeps only the first 59 characters, so with the four-character suffix the result is
			// never longer than 63 characters; a cut can fall inside a column name.
			StringBuilder identifierTooLarge = new StringBuilder();
			identifierTooLarge.append(sb, 0, 59);
			sb = identifierTooLarge;
		}
		
		// The suffix is added after truncation so every unique key name still ends in "_key".
		sb.append("_key");
		
		// The false flag marks the name as unquoted.
		return new Identifier(sb.toString(), false);
	}
	
	/**
	 * Replaces dots with underscores and inserts an underscore before an upper-case letter only
	 * when it sits between two lower-case letters, then lower-cases everything: "videoFile" gives
	 * "video_file", but "fileID" gives "fileid" because "I" is followed by an upper-case letter.
	 * Names under three characters skip the loop and are only lower-cased.
	 */
	private static String addUnderscores(String name) {
		StringBuilder buf = new StringBuilder( name.replace('.', '_') );
		// The loop stops one short of the end because each check reads the next character as well
		// as the previous one.
		for (int i=1; i<buf.length()-1; i++) {
			if ( Character.isLowerCase( buf.charAt(i-1) ) && Character.isUpperCase( buf.charAt(i) ) && Character.isLowerCase( buf.charAt(i+1) ) ) {
				// The post-increment moves i onto the shifted upper-case letter, so the loop's own
				// increment then steps past it and the same letter is never tested twice.
				buf.insert(i++, '_');
			}
		}
		return buf.toString().toLowerCase();
	}

	/**
	 * The generated name is computed even when a user-provided identifier exists, and then
	 * discarded in that case.
	 */
	@Override
	public Identifier determineForeignKeyName(ImplicitForeignKeyNameSource source) {
		Identifier userProvidedIdentifier = source.getUserProvidedIdentifier();
		source.getBuildingContext().getBuildingOptions().getSchemaCharset();
				
		// Raw table, column and referenced table texts are passed through unchanged, so the lookup
		// key and the hash both depend on the exact physical names Hibernate supplies.
		String name = getFkName(source.getTableName().getText(), source.getColumnNames().iterator(), source.getReferencedTableName().getText());
		
		// Generated names go through the superclass's toIdentifier with the building context; a
		// user-provided identifier is returned as is.
		return userProvidedIdentifier != null ? userProvidedIdentifier : toIdentifier(name, source.getBuildingContext());
	}
	
	/**
	 * The lookup key joins the table and column names with underscores, case-sensitively. Without
	 * a match, the name is "fk" + hex(table hash) + hex(sum of the referenced table hash and each
	 * column hash). For example, table "a" (hash 97 = 0x61), column "b" (98) and referenced table
	 * "c" (99) give 197 = 0xc5 and the name "fk61c5".
	 */
	private String getFkName(String tableName, Iterator<Identifier> iterator, String referencedEntityName) {
		ArrayList<String> columns = new ArrayList<>();
		// The iterator is drained into a list because the columns are walked twice, once for the
		// lookup key and once for the hash sum, and an iterator can only be consumed once.
		iterator.forEachRemaining((column) -> columns.add(column.getText()));
		
		// Existing foreign key names take precedence over the generated hash.
		StringBuilder sb = new StringBuilder(tableName);
		for (String column : columns) {			
			sb.append("_").append(column);
		}
		String name = sb.toString();
		 
		// A matching key returns the stored name and skips hashing entirely, so every entry in the
		// map must exactly match the table and column texts seen here.
		if(oldFkNameLookup.containsKey(name)) {
			return oldFkNameLookup.get(name);
		}
		
		// The sum wraps silently on int overflow and does not depend on column order, so reordered
		// columns produce the same generated name even though they produce different lookup keys.
		int result = 0;
		
		if (referencedEntityName != null)
			result += referencedEntityName.hashCode();

		for (String column : columns)
			result += column.hashCode();

		// Integer.toHexString gives no leading zeros and eight digits for negative values (two's
		// complement), so the generated name varies in length, up to 18 characters.
		name = "fk"
				+ (Integer.toHexString(tableName.hashCode()) + Integer.toHexString(result)).toLowerCase();
		return name;
	}
	
	// Existing foreign key names, keyed by table and column names, kept so the constraints are not recreated.
	private static final Map<String,String> oldFkNameLookup = Map.ofEntries(
			entry("incident_video_clip_file_incident_video_clip_id" ,"fke0d844da94e1ecc9"),
			entry("incident_video_clip_file_video_file_id" ,"fke0d844daaaef4da8"),
			entry("video_file_property_custom_field_id" ,"fke070787491696787"),
			entry("video_file_property_video_file_id" ,"fke0707874aaef4da8"),
			entry("pss_role_permission_role_id" ,"fkf6c43dc93e72a99b"),
			entry("report_job_device_id" ,"fk7323663284651f43"),
			entry("report_job_device_operator_id" ,"fk732366322901d77d"),
			entry("report_job_scheduled_report_id" ,"fk73236632c84c00c"),
			entry("report_job_file_space_id" ,"fk7323663212e6bd07"),
			entry("ivr_recording_video_file_upload_job_id" ,"fk11fe08e86945fa5b"),
			entry("ivr_recording_video_file_ivr_recording_id" ,"fk11fe08e8ba164058"),
			entry("ivr_recording_video_file_video_file_id" ,"fk11fe08e8aaef4da8"),
			entry("incident_share_user_id" ,"fk5b2a92325a8d435f"),
			entry("incident_share_incident_id" ,"fk5b2a923276638f83"),
			entry("original_file_file_space_id" ,"fk6f0a9f2a12e6bd07"),
			entry("original_file_device_id" ,"fk6f0a9f2a84651f43"),
			entry("custom_field_conditions_field" ,"fk1a0a722b9b319cf3"),
			entry("custom_field_conditions_custom_field" ,"fk1a0a722bc03072a5"),
			entry("pending_file_space_deletion_file_space_id" ,"fk2444a16212e6bd07"),
			entry("incident_video_file_removal_video_file_id" ,"fkb9d289faaaef4da8"),
			entry("pss_user_wifi_networks_pss_user_id" ,"fka962d64a62e6ccf0"),
			entry("vds_site_export_video_file_id" ,"fk39dbc9f2aaef4da8"),
			entry("vds_site_export_site_id" ,"fk39dbc9f2511b2e86"),
			entry("pss_user_hidden_messages_user_id" ,"fkff2e9dc5a8d435f"),
			entry("pss_user_hidden_messages_message_id" ,"fkff2e9dc9b8f0d2f"),
			entry("video_file_digest_video_file_id" ,"fk8f135423aaef4da8"),
			entry("user_create_incident_shares_for_user_id" ,"fk390e653c5a8d435f"),
			entry("user_create_incident_shares_for_share_with_user_id" ,"fk390e653ca7379146"),
			entry("device_audit_location_id" ,"fkb06b1e56dee62ec8"),
			entry("device_silo_id" ,"fkb06b1e5637517809"),
			entry("device_pre_assign_operator_id" ,"fkb06b1e56b5a5efb2"),
			entry("device_pre_assign_wifi_profile_id" ,"fkb06b1e567a0bc1d2"),
			entry("device_api_key_id" ,"fk4ce22698dca0c300"),
			entry("device_assigned_operator_id" ,"fkb06b1e56770752f5"),
			entry("rtsp_outputs_device_id" ,"fkca4cb37284651f43"),
			entry("rtsp_outputs_operator_id" ,"fkca4cb3726b632be6"),
			entry("rtsp_outputs_settings_id" ,"fkca4cb37267c101e3"),
			entry("computer_analysis_job_video_file_video_file_id" ,"fkae656b21aaef4da8"),
			entry("computer_analysis_job_video_file_computer_analysis_job_id", "fkae656b21673770f9"),
			entry("pss_user_silo_id", "fkff9f33da37517809"),
			entry("video_file_site_file_space_id", "fk9f8b2ec0f112a60f"),
			entry("video_file_operator_id", "fk9f8b2ec06b632be6"),
			entry("video_file_download_location_id", "fk9f8b2ec0f69cbff5"),
			entry("video_file_owner_id","fk9f8b2ec0c673f377"),
			entry("video_file_device_id","fk9f8b2ec084651f43"),
			entry("video_file_file_space_id","fk9f8b2ec012e6bd07"),
			entry("file_space_basestation_id","fk7fce3c83123c5731"),
			entry("file_space_file_container_id","fk7fce3c8362b378a7"),
			entry("computer_analysis_job_owner_id","fk1630be7ec673f377"),
			entry("computer_analysis_job_device_id","fk1630be7e84651f43"),
			entry("computer_analysis_job_analysis_result","fk1630be7e3e098fca"),
			entry("computer_analysis_job_incident_id","fk1630be7e76638f83"),
			entry("user_auto_share_user_user_id","fkf50818475a8d435f"),
			entry("user_auto_share_user_share_with_user_id","fkf5081847a7379146"),
			entry("attached_file_file_space_id","fkfc6f173712e6bd07"),
			entry("export_job_upload_files_export_job","fke27e1d263b55a232"),
			entry("custom_field_validator_id","fk2acd76ac6c8f6481"),
			entry("pss_user_parent_group_group_id","fkf68e82ef8180cc2b"),
			entry("pss_user_parent_group_user_id","fkf68e82ef5a8d435f"),
			entry("audit_log_affected_user_id","fkb8308e0bfbf23a1"),
			entry("audit_log_user_id","fkb8308e018653e6c"),
			entry("audit_log_affected_incident_basestation_id","fkb8308e0c64bdd73"),
			entry("audit_log_old_affected_user_id","fkb8308e0aad20ab9"),
			entry("audit_log_basestation_id","fkb8308e0123c5731"),
			entry("audit_log_affected_device_id","fkb8308e0bcda8b38"),
			entry("audit_log_audit_location_id","fkb8308e0dee62ec8"),
			entry("incident_attached_file_attached_file_id","fk92e2568a7b8aeaec"),
			entry("incident_attached_file_incident_id","fk92e2568a76638f83"),
			entry("pss_role_device_profile_device_profile_id","fk14d683ba64f4e04"),
			entry("pss_role_device_profile_pss_role_id","fk14d683ba46cc332c"),
			entry("video_edge_nvr_file_video_edge_nvr_id","fkeb03986fc2d16f09"),
			entry("video_edge_nvr_file_video_file_id","fkeb03986faaef4da8"),
			entry("backup_file_file_space_id","fk42b781d912e6bd07"),
			entry("audit_location_basestation_id","fkd2195b99123c5731"),
			entry("dock_controller_bandwidth_rule_id","fke3a84928aa1f9c3"),
			entry("dock_controller_location_id","fke3a849288ae6252c"),
			entry("incident_property_incident_id","fk102f16a276638f83"),
			entry("incident_property_custom_field_id","fk102f16a291696787"),
			entry("user_supervised_user_supervised_user_id","fk5a0254921120d844"),
			entry("user_supervised_user_user_id","fk5a0254925a8d435f"),
			entry("import_media_file_original_file_id","fkc74025d15f86a7c6"),
			entry("import_media_file_media_file_id","fkc74025d1def53011"),
			entry("import_media_file_incident_id","fkc74025d176638f83"),
			entry("import_media_file_import_id","fkc74025d1900e4eef"),
			entry("import_job_profile_id","fk7eb1e423962a51d7"),
			entry("import_job_owner_id","fk7eb1e423c673f377"),
			entry("video_file_share_user_id","fk3f3ed1a05a8d435f"),
			entry("video_file_share_video_file_id","fk3f3ed1a0aaef4da8"),
			entry("export_job_export_files_export_job","fk1406d0993b55a232"),
			entry("incident_video_clip_device_id","fk9780162184651f43"),
			entry("incident_video_clip_incident_id","fk9780162176638f83"),
			entry("settings_default_shareable_key_id","fk5582bc237dfe5c35"),
			entry("settings_clearance_service_default_id","fk5582bc23657ce070"),
			entry("settings_incident_auto_export_profile_id","fk5582bc2345b37e45"),
			entry("settings_default_wifi_profile_id","fk5582bc235f924e08"),
			entry("basestation_audit_location_id","fkb4e0dd43dee62ec8"),
			entry("device_availability_history_audit_location_id","fk565183f9dee62ec8"),
			entry("moving_file_space_object_file_space_id","fked6734ca12e6bd07"),
			entry("rtsp_output_ips_settings_id","fkd3bec00e67c101e3"),
			entry("charge_log_device_id","fk548b7b3984651f43"),
			entry("device_image_attached_file_id","fkdc8b92327b8aeaec"),
			entry("scheduled_report_custom_report_schedule","fk89c3e506ad7f9fb9"),
			entry("certificate_user_id","fk745f41975a8d435f"),
			entry("certificate_issuer_id","fk745f419746994db0"),
			entry("self_service_profile_pss_group_id","fkb7e57f2c845874ba"),
			entry("pss_user_roles_pss_user_id","fk1ed25a1862e6ccf0"),
			entry("pss_user_roles_pss_role_id","fk1ed25a1846cc332c"),
			entry("vds_site_replication_status_basestation_id","fkb7c8f103123c5731"),
			entry("export_job_owner_id","fkc7ce4b2c673f377"),
			entry("export_job_file_space_id","fkc7ce4b212e6bd07"),
			entry("export_job_export_profile_id","fkc7ce4b23533d6c8"),
			entry("export_job_video_file_id","fkc7ce4b2aaef4da8"),
			entry("export_job_incident_id","fkc7ce4b276638f83"),
			entry("device_field_trip_basestation_id","fk39041dd3123c5731"),
			entry("device_field_trip_device_id","fk39041dd384651f43"),
			entry("device_field_trip_assigned_operator_id","fk39041dd3770752f5"),
			entry("vds_site_account_bandwidth_rule","fk9779bafc3fb7fdd"),
			entry("vds_site_account_basestation_id","fk9779baf123c5731"),
			entry("temporary_access_url_incident_id","fk531bc2c276638f83"),
			entry("temporary_access_url_user_id","fk531bc2c25a8d435f"),
			entry("temporary_access_url_export_job_id","fk531bc2c268d3b548"),
			entry("user_create_video_shares_for_share_with_user_id","fk44eb9d31a7379146"),
			entry("user_create_video_shares_for_user_id","fk44eb9d315a8d435f"),
			entry("device_aux_file_device_id","fka50321e084651f43"),
			entry("device_aux_file_file_space_id","fka50321e012e6bd07"),
			entry("vds_site_connection_history_vds_site_account_id","fkc99b957189df391e"),
			entry("wifi_profile_network_wifi_profile_id","fk1e9e0c6e59a7c406"),
			entry("geo_location_entry_device_id","fk17e5e21684651f43"),
			entry("geo_location_entry_operator_id","fk17e5e2166b632be6"),
			entry("api_key_pss_role_id","fk783ea162fbf2f4fd"),
			entry("api_key_silo_id","fkd04faaba37517809"),
			entry("user_ble_profile_pss_user_id","fkaaa7145162e6ccf0"),
			entry("ivr_recording_property_custom_field_id","fkf70121fd91696787"),
			entry("ivr_recording_property_ivr_recording_id","fkf70121fdba164058"),
			entry("incident_owner_id","fk52f44d2c673f377"),
			entry("incident_basestation_id","fk52f44d2123c5731"),
			entry("incident_copy_of_basestation_id","fk52f44d23ef0f44f"),
			entry("incident_parent_incident_id","fk52f44d2e8b1476e"),
			entry("incident_source_basestation_id","fk52f44d23a9dc3d5"),
			entry("theme_resource_attached_file_id","fkfe3af1c47b8aeaec")
			);
}
