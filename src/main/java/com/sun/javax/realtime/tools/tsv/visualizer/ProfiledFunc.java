/*
 * Holds a function name with a start address and an end address equal to start plus size. unknown,
 * spanning 0 to -1, marks a failed lookup.
 */
package com.sun.javax.realtime.tools.tsv.visualizer;

import java.util.StringTokenizer;

class ProfiledFunc {
	protected String fname;
	protected long beg_addr;
	protected long end_addr;
	protected static ProfiledFunc unknown = new ProfiledFunc("unknown",0,-1); //to say no match

	ProfiledFunc(String name, long baddr, long eaddr) {
		fname=name;
		beg_addr=baddr;
		end_addr=eaddr;
	}

	/**
	 * Parses whitespace-separated fields. The second and third are hex with a two-character prefix
	 * ("0x10" gives 16), and the fourth must be FUNC. The name is the ninth token if present,
	 * otherwise the eighth. Any failure becomes MissFormattedLine.
	 */
	ProfiledFunc(String line) throws MissFormattedLine {
		try {
			StringTokenizer  st = new StringTokenizer(line);
			String token;
			token = st.nextToken();
			token = st.nextToken();
			beg_addr = Long.parseLong(token.substring(2), 16);
			token = st.nextToken();
			long size = Long.parseLong(token.substring(2), 16);
			end_addr = beg_addr + size;
			token = st.nextToken();
			if (! token.equals("FUNC")) {
				throw new MissFormattedLine();
			}
			token = st.nextToken();
			token = st.nextToken();
			token = st.nextToken();
			token = st.nextToken();
			if( st.hasMoreTokens()) {
				token = st.nextToken();
			}
			fname=token;
		} catch (Exception e) {
			throw new MissFormattedLine();
		}
	}
}
