# The tile at the east end of the town's street (an event of the map file): the road out to the
# wild, where enemies attack at random (EnemyLayout.db lists it).
func main
  main.toEffect(1)
  map.loadMap("/map/wild/wild.ini")
  temp.loadMapScript("/map/wild/wild.s")
  map.setPlayerTo(1, 10)
  map.linkTeamPos()
  main.toEffect(2)
  map.showMapName("荒野", 40)
  map.setMapShow()
  map.setControl(true)
