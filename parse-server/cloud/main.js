// Cloud Code of the app's local Parse Server.
// Parse Server's PostgreSQL storage does not serve two query forms that the app sends on Posts:
// equality on the array column "tags" and an explicit order beside $nearSphere. Both are restated
// here before the find, so that the app's queries stay as written.
function restate(where, ordered) {
  if (!where || typeof where !== 'object') return;
  (where.$or || []).forEach(w => restate(w, ordered));
  (where.$and || []).forEach(w => restate(w, ordered));
  if (typeof where.tags === 'string') where.tags = { $all: [where.tags] };
  const geo = where.geolocation;
  if (ordered && geo && geo.$nearSphere && geo.$maxDistance !== undefined) {
    const point = geo.$nearSphere;
    where.geolocation = {
      $geoWithin: { $centerSphere: [[point.longitude, point.latitude], geo.$maxDistance] },
    };
  }
}

Parse.Cloud.beforeFind('Posts', req => {
  const json = req.query.toJSON();
  restate(json.where, !!json.order);
  return Parse.Query.fromJSON('Posts', json);
});

// A post with more than 4 reports is deleted. The app deletes it itself when a user reports it
// again, but its ACL lets only its owner write, so the server deletes it, with the master key,
// once the report that makes it more than 4 is saved.
Parse.Cloud.afterSave('Reports', async req => {
  const post = req.object.get('postId');
  if (!post) return;
  const reports = await new Parse.Query('Reports').equalTo('postId', post).count({ useMasterKey: true });
  if (reports > 4) await post.destroy({ useMasterKey: true });
});
