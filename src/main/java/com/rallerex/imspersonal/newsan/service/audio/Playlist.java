/*
 * Adds nothing to MembersObject, so a playlist is only its inherited set of member IDs.
 */
package com.rallerex.imspersonal.newsan.service.audio;

import com.rallerex.imspersonal.newsan.service.db.MembersObject;

public class Playlist extends MembersObject {

}
