// Plain stand-in for Facebook's sign-in service on the Parse backend (Facebook can't be reached here):
// parse-server's "facebook" auth provider takes the Facebook id that a user's authData names without
// asking Facebook. backend/parse-backend.sh points the provider at this module.
module.exports = {
  validateAuthData: () => Promise.resolve(),
  validateAppId: () => Promise.resolve(),
};
