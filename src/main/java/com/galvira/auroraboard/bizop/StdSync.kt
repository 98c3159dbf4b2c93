package com.galvira.auroraboard.bizop

import android.util.Log

import com.galvira.auroraboard.local.PhotoAlbum
import com.galvira.auroraboard.model.UserSync
import com.galvira.auroraboard.model.Wall
import com.galvira.auroraboard.model.WallExpungement
import com.galvira.auroraboard.net.APIServer
import com.galvira.auroraboard.service.AllServices

import java.io.IOException

import org.json.JSONException

/** The standard implementation of the Sync interface.  Implements synchronization between the
 * local SQLite database and the remote database by sending and receiving:
 * 1.) a request body of records that should be sent to the remote database to be saved;
 * 2.) a response body of records that should be saved in the local database (among possibly
 *     other local-database-specific artifacts).
 *  Also downloads images that are missing from the local photo album. */
class StdSync(private val syncRequestBodyFactory: SyncRequestBodyFactory,
              private val remoteSync: RemoteSync,
              private val localPhotoAlbum: PhotoAlbum,
              private val apiServer: APIServer):
        Sync {

    /**
     * Any IOException or JSONException propagates to the caller. Rows saved before the failure are
     * not rolled back by this method.
     */
    @Throws(IOException::class, JSONException::class)
    override fun execute() {
        Log.d("<AuroraBoard>", "<sync> BEGIN Sync")
        val sharedSyncs = AllServices.readSharedSyncs()
        //***************************************************************************|
        //   record this, when relevant, for use in the central server sync logic    |
        //***************************************************************************|
        val session = AllServices.readSession()
        // Without a session these stay null, and the request carries only the shared sync data.
        var walls: List<Wall>? = null
        var wallExpungements: List<WallExpungement>? = null
        var userSyncs: List<UserSync>? = null
        if (session != null) {
            Log.d("<AuroraBoard>", "<sync> The most recently signed in user has id ${session.userId}")
            walls = AllServices.readWallsForSync(session.userId)
            wallExpungements = AllServices.readWallExpungementsForSync(session.userId)
            userSyncs = AllServices.readUserSyncs(session.userId)
        }
        val syncRequestBody =
            syncRequestBodyFactory.execute(sharedSyncs, session, walls, wallExpungements, userSyncs)
        val syncResponseBody = remoteSync.execute(session, syncRequestBody)
        // Rejections of rows this device sent are applied before any incoming rows are saved.
        AllServices.updateWalls(syncResponseBody.getWallRejections())
        AllServices.updateWallExpungements(syncResponseBody.getWallExpungementRejections())
        AllServices.updateAscents(syncResponseBody.getAscentRejections())
        // Saves run in this fixed order: product, layout and hold tables first, then users, walls
        // and climb data. Moving a save changes which rows already exist when later ones are
        // written.
        AllServices.saveProducts(syncResponseBody.getProducts())
        AllServices.saveProductSizes(syncResponseBody.getProductSizes())
        AllServices.saveHoles(syncResponseBody.getHoles())
        AllServices.saveProductAngles(syncResponseBody.getProductAngles())
        AllServices.saveLayouts(syncResponseBody.getLayouts())
        AllServices.saveLeds(syncResponseBody.getLeds())
        AllServices.saveProductSizeLayoutHoldSets(syncResponseBody.getProductSizeLayoutHoldSets())
        AllServices.saveHoldSets(syncResponseBody.getHoldSets())
        AllServices.savePlacements(syncResponseBody.getPlacements())
        AllServices.savePlacementRoles(syncResponseBody.getPlacementRoles())
        AllServices.saveAttempts(syncResponseBody.getAttempts())
        AllServices.saveKits(syncResponseBody.getKits())
        AllServices.localSaveUsers(syncResponseBody.getUsers())
        AllServices.saveWalls(syncResponseBody.getWalls())
        AllServices.saveWallExpungements(syncResponseBody.getWallExpungements())
        AllServices.saveClimbs(syncResponseBody.getClimbs())
        AllServices.saveClimbStats(syncResponseBody.getClimbStats())
        AllServices.saveBetaLinks(syncResponseBody.getBetaLinks())
        AllServices.saveAscents(syncResponseBody.getAscents())
        AllServices.saveBids(syncResponseBody.getBids())
        AllServices.saveTags(syncResponseBody.getTags())
        AllServices.localSaveCircuits(syncResponseBody.getCircuits())
        // Sync markers are saved last. If any earlier save throws, they are not advanced, and the
        // next sync asks for the same data again.
        AllServices.saveSharedSyncs(syncResponseBody.getSharedSyncs())
        AllServices.saveUserSyncs(syncResponseBody.getUserSyncs())
        /* Check each filename in the local database.  It if is not in the album, get it from the
           server and save it. */
        for (filename in AllServices.localReadImageFilenames()) {
            if (!this.localPhotoAlbum.imageExists(filename)) {
                val statusCodeAndImage = this.apiServer.getImage(filename)
                val statusCode = statusCodeAndImage.first
                val image = statusCodeAndImage.second
                // A failed download, whether a non-200 status or a null image, is skipped without
                // error. The file stays missing and is requested again on the next sync.
                if (statusCode == 200 && image != null) {
                    this.localPhotoAlbum.putImage(filename, image)
                }
            }
        }
        Log.d("<AuroraBoard>", "<sync> END Sync")
    }
}
