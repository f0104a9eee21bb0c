package com.lannoren.appmakerstorenative.data.entity.program;

/**
 * Reply of save_form.json; nothing in it is read.
 */
public class FormResult {
}
