/*
 * An empty list-model type that adds nothing to its base model.
 */
package com.cyletix.vula.model;

public class SpinnerModel extends BaseVulaModel {
}
