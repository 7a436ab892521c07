# The east end of the town's street: the road out to the wild, where enemies attack at random.
func main
  map.loadMap("/map/wild/wild.ini")
  map.setPlayerTo(1, 10)
  map.linkTeamPos()
  map.setMapShow()
  map.setControl(true)
