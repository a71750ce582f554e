package com.obrera.library.services.renderrealistic;

/**
 * Quality of a realistic render: a quick draft or the full HD image.
 */
public enum RenderVariant {
    DRAFT,
    HD
}
