/*
 * Encodes a label and value as one plain line, label plus value plus newline, through its own
 * TextCommandEncoder.
 */
package com.dralero.print;

public class LabelValueLine {
	private String label;
    private String value;

    CommandEncoder encoder = new TextCommandEncoder();
    
	public LabelValueLine(String label, String value) {
		super();
		this.label = label;
		this.value = value;
	}

    public byte[] toBytes(){
        return encoder.encodePlain(label + value + "\n");
    }

}
