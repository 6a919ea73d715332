/*
 * Splits help HTML into sections, each with a header ending at the next "</div>" and a body that
 * runs until the next divHeader. For example, two divHeader blocks followed by paragraphs give two
 * sections.
 */
package sollerix.lib.help;

import java.util.ArrayList;

public class HelpSectionList extends ArrayList<HelpSection> {
	public HelpSectionList(String htmlInfo) {
		final String start = "<div class=\"divHeader\"";
		final String end = "</div>";
		
		int si = htmlInfo.indexOf(start);
		int ei;
		String header;
		String body;
		HelpSection section;
		
		while (si >= 0) {
			// This searches from the start of the remaining text, so any text before the first
			// header becomes part of the first header.
			ei = htmlInfo.indexOf(end);
						
			if (ei >= 0) {
				header = htmlInfo.substring(0, ei + end.length());
				
				htmlInfo = htmlInfo.substring(ei + end.length());		
				
				section = new HelpSection(header);
				
				super.add(section);
				
				si = htmlInfo.indexOf(start);
				
				// The last section's body is everything left after its header.
				if (si < 0) {
					// No other header was found.
					
					section.setBody(htmlInfo);					
				} else {
					body = htmlInfo.substring(0, si);
					
					section.setBody(body);					
					
					htmlInfo = htmlInfo.substring(si);				
				}
			} else{
				// A header start with no closing "</div>" ends parsing; the sections found so far
				// are kept.
				break;
			}
		}
	}	
}
