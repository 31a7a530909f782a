/*
 * Maps the address element to Address, so getAddress parses an XML string into one Address, or
 * null if parsing fails.
 */
package com.selriria.library.xml;

import com.selriria.library.domain.Address;

public class AddressParser extends Parser {
    public AddressParser() {
        super();
        elementToClass.put("address", Address.class);
    }
    
    public Address getAddress(String xml) {
        return (Address)getObject(xml);
    }
}
