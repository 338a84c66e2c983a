/*
 * A vector of parameters that can be looked up by exact name; the first match wins, and a missing
 * name yields null or an empty value.
 */
package com.rallerex.imspersonal.newsan.http;

import java.util.Iterator;
import java.util.Vector;

public class ParameterList extends Vector<Parameter> {
    private static final long serialVersionUID = 2024226356873043070L;

	public Parameter get(String name) {
        if (name == null) {
            return null;
        }

        for (Iterator<Parameter> i = iterator(); i.hasNext(); ) {
            Parameter p = i.next();
            // compareTo is case-sensitive, so Name and name do not match.
            if (name.compareTo(p.getName()) == 0) {
                return p;
            }
        }

        return null;
    }

    public String getValue(String name) {
        Parameter p = get(name);

        // Absent parameters give an empty string, so callers cannot tell them apart from empty
        // ones.
        return (p != null) ? p.getValue() : "";
    }
}
