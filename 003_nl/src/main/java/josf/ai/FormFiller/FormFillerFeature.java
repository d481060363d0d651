/*
 * Lists the element kinds and the verification step that a form filler configuration can switch
 * on.
 */
package josf.ai.FormFiller;

public enum FormFillerFeature {
    ALLOW_ELEMENT_TEXT_FIELDS,
    ALLOW_ELEMENT_FILE_UPLOAD,
    ALLOW_ELEMENT_CHECKBOXES,
    ALLOW_ELEMENT_RADIO_BUTTONS,
    ALLOW_ELEMENT_DROPDOWNS,
    ALLOW_ELEMENT_BUTTONS,
    ALLOW_VERIFICATION
}
