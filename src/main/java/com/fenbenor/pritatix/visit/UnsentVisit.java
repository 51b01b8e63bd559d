package com.fenbenor.pritatix.visit;

import pritatix.orm.SugarRecord;

/**
 * A visit not yet taken by the marketing server, as its JSON: the open session (rewritten as it goes, so
 * an app killed in it leaves a crashed visit) or a closed one whose sending failed.
 */
public class UnsentVisit extends SugarRecord {

	public String json;
}
