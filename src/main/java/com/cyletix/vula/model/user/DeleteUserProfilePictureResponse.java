/*
 * Response to a profile picture deletion, carrying only the base response fields.
 */
package com.cyletix.vula.model.user;

import com.cyletix.vula.model.BaseResponse;

public class DeleteUserProfilePictureResponse extends BaseResponse {
}
