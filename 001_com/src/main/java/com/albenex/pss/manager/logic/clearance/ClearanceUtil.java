/*
 * Converts between JSON text and the clearance DTOs using three Gson instances from
 * MetadataGsonBuilder. The JWS one handles the configuration and encryption keys, the underscore
 * one the OAuth token request and response, and the camel case one evidence, resources, checksums,
 * encryption data and error bodies. Every method is a static, stateless call, and only
 * jsonToEncryptionKeyDto parses its input twice.
 */
package com.albenex.pss.manager.logic.clearance;

import com.albenex.pss.manager.logic.clearance.dto.ClearanceExceptionDto;
import com.albenex.pss.manager.logic.clearance.dto.CompleteEvidenceChecksumDto;
import com.albenex.pss.manager.logic.clearance.dto.CompleteResourceChecksumDto;
import com.albenex.pss.manager.logic.clearance.dto.CreateEvidenceDto;
import com.albenex.pss.manager.logic.clearance.dto.CreateResourceDto;
import com.albenex.pss.manager.logic.clearance.dto.EncryptionDataDto;
import com.albenex.pss.manager.logic.clearance.dto.EncryptionKeyDto;
import com.albenex.pss.manager.logic.clearance.dto.EvidenceDto;
import com.albenex.pss.manager.logic.clearance.dto.OAuthRequestTokenDto;
import com.albenex.pss.manager.logic.clearance.dto.OAuthResponseTokenDto;
import com.albenex.pss.manager.logic.clearance.dto.ProtectedResourceDto;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.lang.reflect.Type;
import java.util.List;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.RsaJsonWebKey;

public class ClearanceUtil {


	/**
	 * The Reader and String overloads use the same Gson, so a configuration read from a file or
	 * from a string yields the same object.
	 */
	public static ClearanceConfiguration jsonToClearanceConfig(Reader json) {
		return MetadataGsonBuilder.getClearanceJwsGson().fromJson(json,ClearanceConfiguration.class);


	}

	public static ClearanceConfiguration jsonToClearanceConfig(String json) {
		return MetadataGsonBuilder.getClearanceJwsGson().fromJson(json,ClearanceConfiguration.class);
	}

	public static CreateEvidenceDto jsonToCreateEvidenceDto(String json) {
		return MetadataGsonBuilder.getClearanceCamelCaseGson().fromJson(json, CreateEvidenceDto.class);
	}

	public static OAuthResponseTokenDto jsonToOAuthResponseTokenDto(String json) {
		return MetadataGsonBuilder.getClearanceUnderscoreGson().fromJson(json, OAuthResponseTokenDto.class);
	}

	public static String oAuthRequestTokenDtoToJson(OAuthRequestTokenDto token) {
		return MetadataGsonBuilder.getClearanceUnderscoreGson().toJson(token);
	}
	
	public static String createEvidenceDtoToJson(CreateEvidenceDto evidence) {
		return MetadataGsonBuilder.getClearanceCamelCaseGson().toJson(evidence);
	}
	
	public static EvidenceDto jsonToEvidenceDto(String json) {
		return MetadataGsonBuilder.getClearanceCamelCaseGson().fromJson(json, EvidenceDto.class);
	}

	public static ClearanceExceptionDto exceptionDtoFromJson(String json) {
		return MetadataGsonBuilder.getClearanceCamelCaseGson().fromJson(json, ClearanceExceptionDto.class);
	}
	
	public static String createResourceDtoToJson(CreateResourceDto resource) {
		return MetadataGsonBuilder.getClearanceCamelCaseGson().toJson(resource);
	}
	
	public static ProtectedResourceDto jsonToProtectedResourceDto(String json) {
		return MetadataGsonBuilder.getClearanceCamelCaseGson().fromJson(json, ProtectedResourceDto.class);
	}

	public static List<ProtectedResourceDto> jsonToProtectedResourceDtoList(String json) {

		// The anonymous TypeToken subclass keeps the generic element type that erasure would drop,
		// so Gson builds ProtectedResourceDto elements rather than generic maps.
		return MetadataGsonBuilder.getClearanceCamelCaseGson().fromJson(json, new TypeToken<List<ProtectedResourceDto>>(){}.getType());
	}

	public static EncryptionKeyDto jsonToEncryptionKeyDto(String json) {
		// The same JSON is read twice: first into the DTO's plain fields, then as a JsonWebKey
		// that is stored on the DTO, where CryptoHelper later takes the modulus, exponent and key
		// id from it.
		EncryptionKeyDto dto = MetadataGsonBuilder.getClearanceJwsGson().fromJson(json, EncryptionKeyDto.class);
		// A key of any type other than RSA makes this cast throw ClassCastException, so the method
		// accepts RSA keys only.
		dto.jsonWebKey = (RsaJsonWebKey) MetadataGsonBuilder.getClearanceJwsGson().fromJson(json, JsonWebKey.class);
		return dto;
	}
	
	public static String encryptionDataDtoToJson(EncryptionDataDto data) {
		return MetadataGsonBuilder.getClearanceCamelCaseGson().toJson(data);
	}

	public static String resourceChecksumDtoToJson(CompleteResourceChecksumDto resourceChecksum) {
		return  MetadataGsonBuilder.getClearanceCamelCaseGson().toJson(resourceChecksum);
	}

	public static String evidenceChecksumDtoToJson(CompleteEvidenceChecksumDto evidenceChecksum) {
		return MetadataGsonBuilder.getClearanceCamelCaseGson().toJson(evidenceChecksum);
	}
}
