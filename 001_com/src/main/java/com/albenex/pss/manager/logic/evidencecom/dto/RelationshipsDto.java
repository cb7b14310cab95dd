package com.albenex.pss.manager.logic.evidencecom.dto;

import java.util.List;

/**
 * Evidence relationships as read back; the comments after each field show sample payloads, and
 * single links are null when the payload holds null data.
 */
public class RelationshipsDto {

    /**
     * Owner may be an agency rather than a user.
     */
    public RelationshipDto owner;
    /*"owner": {
        "data": {
            "type": "Agency",
            "id": "3fc766e0754047d88c7c9a200e3c6d07",
            "relationships": {
                "data": {
                    "agency": {
                        "data": {
                            "type": "Agency",
                            "id": "0d85bab8e7c344ef98b7e3c43ce6afb9"
                        }
                    }
                }
            }
        }
    },*/
    public RelationshipDto uploadedBy;
   /* "uploaded_by": {
        "data": {
            "type": "User",
            "id": "5dad077343fb49afaeeb4226ea45f231",
            "relationships": {
                "data": {
                    "agency": {
                        "data": {
                            "type": "Agency",
                            "id": "0d85bab8e7c344ef98b7e3c43ce6afb9"
                        }
                    },
                    "device": {
                        "data": null
                    }
                }
            }
        }
    },*/
    public RelationshipDto secondaryOwner;
    /*"secondary_owner": {
        "data": null
    },*/
    public RelationshipDto secondaryUploadedBy;
    /*"data": null
    },*/
    public RelationshipDto deletedBy;
   /* "deleted_by": {
        "data": {
            "type": "User",
            "id": "5dad077343fb49afaeeb4226ea45f231",
            "relationships": {
                "data": {
                    "agency": {
                        "data": {
                            "type": "Agency",
                            "id": "0d85bab8e7c344ef98b7e3c43ce6afb9"
                        }
                    },
                    "device": {
                        "data": null
                    }
                }
            }
        }
    },*/
    public RelationshipDto evidenceGroup;
   /* "evidence_group": {
        "data": {
            "type": "EvidenceGroup",
            "id": "8f85d5f802f6480b99a66d230b604795",
            "relationships": {
                "data": {
                    "owner": {
                        "data": {
                            "type": "Agency",
                            "id": "3fc766e0754047d88c7c9a200e3c6d07",
                            "relationships": {
                                "data": {
                                    "agency": {
                                        "data": {
                                            "type": "Agency",
                                            "id": "0d85bab8e7c344ef98b7e3c43ce6afb9"
                                        }
                                    }
                                }
                            }
                        }
                    },
                    "monitors": {
                        "data": []
                    }
                }
            }
        }
    },*/
    public ThumbnailsDto thumbnails;
   /* "thumbnails": {
        "data": {}
    },*/
    public FilesDto files;
   /* "files": {
        "data": [
            {
                "type": "File",
                "id": "596677dc2b970f986224d287af2ae228",
                "relationships": {
                    "data": {
                        "agency": {
                            "data": {
                                "type": "Agency",
                                "id": "0d85bab8e7c344ef98b7e3c43ce6afb9"
                            }
                        }
                    }
                }
            }
        ]
    },*/
    public List<DataDto> cases;
    /* "cases": {
        "data": [
            {
                "type": "Case",
                "id": "e78dd677518081ea8d31d59085e1aab4",
                "relationships": {
                    "data": {
                        "agency": {
                            "data": {
                                "type": "Agency",
                                "id": "fbe013e0a5c534f250df8f6db2c303a3"
                            }
                        }
                    }
                }
            }
        ]
    }*/
}
