/*
 * One input of a program step, known only by its id.
 */
package com.lannoren.appmakerstorenative.data.entity.program;

public class FormElement {

    public long id;
}
